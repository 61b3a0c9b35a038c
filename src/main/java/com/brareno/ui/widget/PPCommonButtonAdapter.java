/*
 * List adapter for rows with an optional icon, top and bottom texts, and one button whose label is
 * fixed for the whole adapter. The button gets each item's own click listener and tag info.
 * UIHelper.updateButtonProgress receives the row, its position, the item count and the button.
 * Icon loads compare the image view's tag with the icon they were started for, so a recycled row
 * is not given another item's image.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

public class PPCommonButtonAdapter<T extends PPCommonButtonItem> extends PPCommonBaseAdapter<T> {

	final CharSequence buttonText;
    Object          lock = new Object();
    final BitmapDrawable loadingDrawable;

    public PPCommonButtonAdapter(Context context, CharSequence buttonText) {
		super(context, R.layout.aJ);
		this.buttonText = buttonText;
        this.loadingDrawable = new BitmapDrawable(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.dn));
	}

	@Override
	protected void setItemContent(final int position, final View view, final T item) {
	    
        // The holder only looks up the child views, and reusing it on recycled views keeps those
        // lookups from repeating.
        Tag tag = (Tag) view.getTag();
        if ( tag == null ) {
            tag = new Tag( view, item);
            view.setTag(tag);
        }

        PPImage icon = item.getIcon();
        if ( icon == null ) {
            if (tag.imageView.getDrawable() == null) {
                tag.imageView.setVisibility(View.GONE);
            }
            tag.imageView.setPressed(view.isPressed());
        } else {
            final ImageView iv = tag.imageView;
            iv.setVisibility(View.VISIBLE);
            iv.setTag(icon);
            // The drawable returned immediately becomes the background. When loading finishes, the
            // image is applied only if the view's tag is still this icon and the row is not at
            // position 0; otherwise the list is asked to redraw.
            iv.setBackgroundDrawable( icon.getIcon( new PPImageCallback() {
                PPImage cbIcon;
                {
                    this.cbIcon = icon;
                }

                @Override
                public void onImageLoaded(BitmapDrawable image) {
                    boolean result = cbIcon == iv.getTag();
                    if ( result && position != 0 ) {
                        iv.setBackgroundDrawable(image);
                    } else {
                        requestInvalidate();
                    }
                }
            }));
        }
        
        if ( item.getTopString() == null ) {
            tag.textViewTop.setVisibility(View.GONE);
        } else {
            tag.textViewTop.setVisibility(View.VISIBLE);
            tag.textViewTop.setText( item.getTopString() );
        }
        
        if ( item.getBottomString( getContext()) == null ){
            tag.textViewBottom.setVisibility(View.GONE);
        } else {
            tag.textViewBottom.setVisibility(View.VISIBLE);
            tag.textViewBottom.setText( item.getBottomString( getContext()) );
        }
			
        tag.button.setText( buttonText );
        // Unlike the fixed label, the listener comes from each item, so clicks are handled per
        // item and the item's tag info travels with the button.
        tag.button.setOnClickListener(item.getButtonClickListener());
        tag.button.setTag(item.getButtonTagInfo());

        UIHelper.updateButtonProgress(this.layoutInflater, this.getContext().getResources(), view, item, position, getCount(), tag.button);
	}

	static class Tag {
		final ImageView imageView;
		final  TextView textViewTop;
		final  TextView textViewBottom;
		final  Button button;

		Tag(View row, final PPCommonButtonItem item) {
            imageView = (ImageView) row.findViewById(R.id.dF);
            textViewTop = (TextView) row.findViewById(R.id.eT);
            textViewBottom = (TextView) row.findViewById(R.id.dJ);
            button = (Button) row.findViewById(R.id.aH);
        }
	}
}
