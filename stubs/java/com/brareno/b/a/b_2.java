// Stand-in for the old Facebook Android SDK's BaseDialogListener: default outcome handlers.
package com.brareno.b.a;

public abstract class b_2 implements d.a_2 {
    public void a() {
    }

    public void a(c error) {
    }

    public void a(e error) {
    }
}
