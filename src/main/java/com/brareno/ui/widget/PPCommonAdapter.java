/*
 * Base list adapter that fills rows with an optional icon, top text and bottom text through a
 * cached view holder. Subclasses may override showArrow to disable rows and hide their arrow, and
 * showBottom to hide the bottom text. Icon loads are checked against the image view's current tag,
 * so a recycled row does not receive another item's image.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

public class PPCommonAdapter<T extends PPCommonBaseItem> extends PPCommonBaseAdapter<T> {

	public PPCommonAdapter(Context context) {
		this( context, R.layout.aH);
	}

	public PPCommonAdapter(Context context, int resId) {
		super(context, resId);
	}

	protected boolean showArrow() {
		return true ;
	}

	protected boolean showBottom() {
		return true ;
	}
	
	/**
	 * The arrow setting is applied only when the holder is first made, so later changes to
	 * showArrow do not affect a view that already has a holder.
	 */
	protected Tag getTagFromView( View view) {
        Tag tag = (Tag) view.getTag();
        if ( tag == null ) {
            tag = new Tag( view);
            view.setTag(tag);
            
            // without an arrow the row is disabled and the arrow view hidden
            boolean isArrowEnable = showArrow();
            if ( !isArrowEnable ) {
                View arrowView = view.findViewById(R.id.fy);
                view.setEnabled(false);
                if ( arrowView != null ) {
                    arrowView.setVisibility(View.GONE);
                }
            }
            
        }
        return tag;
	}
	

	@Override
	protected void setItemContent(final int position, View view, T item) {

        Tag tag = getTagFromView(view);

		PPImage icon = item.getIcon();
		if ( icon == null ) {
			if (tag.imageView.getDrawable() == null) {
				tag.imageView.setVisibility(View.GONE);
			}
			tag.imageView.setPressed(view.isPressed());
		} else {
            final ImageView iv = tag.imageView;
            iv.setVisibility(View.VISIBLE);
            // The icon is stored as the view's tag, and the callback compares it by identity to
            // tell whether this row still shows the same item.
            iv.setTag(icon);
			BitmapDrawable bd = icon.getIcon( new PPImageCallback() {
			    PPImage cbIcon;
			    
			    {
			        this.cbIcon = icon;
			    }
				@Override
				public void onImageLoaded(BitmapDrawable image) {
				    boolean result = cbIcon == iv.getTag();
				    // The image is set directly only when the tag still matches and the row is not
				    // at position 0; otherwise the adapter asks for a redraw through
				    // requestInvalidate.
				    if ( result && position != 0 ) {
				        iv.setBackgroundDrawable(image);
				    } else {
				        requestInvalidate();
				    }
				}
			});
			// The drawable returned immediately is shown now with dithering turned off, and the
			// callback may replace it later.
			bd.setDither(false);
			tag.imageView.setBackgroundDrawable( bd);
		}

		if ( item.getTopString() == null ){
			tag.textViewTop.setVisibility(View.GONE);
		} else {
			tag.textViewTop.setVisibility(View.VISIBLE);
			tag.textViewTop.setText( item.getTopString() );
		}

		// Bottom text appears only when showBottom allows it and the item returns a non-null
		// string.
		if ( showBottom() && item.getBottomString( getContext()) != null ){
			tag.textViewBottom.setVisibility(View.VISIBLE);
			tag.textViewBottom.setText( item.getBottomString(getContext()) );
		} else {
			tag.textViewBottom.setVisibility(View.GONE);
		}

	}

	public static class Tag {
		public final ImageView imageView;
		public final TextView textViewTop;
		public final TextView textViewBottom;

		public Tag(View row) {
			imageView = (ImageView) row.findViewById(R.id.dF);
			textViewTop = (TextView) row.findViewById(R.id.eT);
			textViewBottom = (TextView) row.findViewById(R.id.dJ);
		}
	}
}
