// Stand-in for the Kaixin SDK's authorization listener: a() cancel, a(Bundle) done, b()/c() errors, d() cancel.
package com.a.a.b;

import android.os.Bundle;

public interface b_2 {
    void a();

    void a(Bundle values);

    void b();

    void c();

    void d();
}
