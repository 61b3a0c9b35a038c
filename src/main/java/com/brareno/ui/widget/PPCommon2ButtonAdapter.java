/*
 * List adapter whose rows show an optional icon, optional top and bottom texts, and two buttons
 * whose labels are the same for every row. Each button carries the item's tag info, and a click
 * passes the button's parent view and that tag to the matching row listener given to the
 * constructor. Child views are cached in a Tag holder, and each fill ends by handing the row, its
 * position, the item count and both buttons to UIHelper.updateButtonProgress.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

public class PPCommon2ButtonAdapter<T extends PPCommonButtonItem> extends PPCommonBaseAdapter<T> {

	final CharSequence firstButtonText;
	final View.OnClickListener firstListener;
	
	final CharSequence secondButtonText;
	final View.OnClickListener secondListener;

  public PPCommon2ButtonAdapter(Context context, CharSequence firstButtonText,
      CharSequence secondButtonText, final OnRowItemBtnClickListener firstBtnClickListener,
      final OnRowItemBtnClickListener secondBtnClickListener) {
    super(context, R.layout.aI);

    this.firstButtonText = firstButtonText;
    this.secondButtonText = secondButtonText;

    // Two shared listeners serve every row; the row-specific data comes from the clicked view's
    // tag, so nothing is captured per position.
    this.firstListener = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        firstBtnClickListener.onClick((View) v.getParent(), v.getTag());
      }
    };
    this.secondListener = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        secondBtnClickListener.onClick((View) v.getParent(), v.getTag());
      }
    };

	}

	@Override
	protected void setItemContent(int position, View view, T item) {

		// The holder is built once per row view and reused when the list recycles that view, so
		// findViewById lookups are not repeated.
		Tag tag = (Tag) view.getTag();
		if ( tag == null ) {
			tag = new Tag( view);
			view.setTag(tag);
		}

		PPImage icon = item.getIcon();
		if ( icon == null ) {
			// With no icon, the image view is hidden only if it has no drawable. The icon branch
			// below makes a hidden view visible again.
			if (tag.imageView.getDrawable() == null) {
				tag.imageView.setVisibility(View.GONE);
			}
			tag.imageView.setPressed(view.isPressed());
		} else {
			tag.imageView.setVisibility(View.VISIBLE);
			// The icon drawable is set as the background. When its image finishes loading, the
			// whole list is invalidated so the rows are redrawn.
			tag.imageView.setBackgroundDrawable( icon.getIcon( new PPImageCallback() {
				@Override
				public void onImageLoaded(BitmapDrawable image) {
					notifyDataSetInvalidated();
				}
			}));
		}

		if ( item.getTopString() == null ){
			tag.textViewTop.setVisibility(View.GONE);
		} else {
			tag.textViewTop.setVisibility(View.VISIBLE);
			tag.textViewTop.setText( item.getTopString() );
		}

		// getBottomString is called twice with the context, once to test for null and once to
		// display the text.
		if ( item.getBottomString( getContext()) == null ){
			tag.textViewBottom.setVisibility(View.GONE);
		} else {
			tag.textViewBottom.setVisibility(View.VISIBLE);
			tag.textViewBottom.setText( item.getBottomString( getContext()) );
		}
		
		tag.firstButton.setText( firstButtonText );
		// The item's tag info is set on each button so that the shared click listeners can hand it
		// to the row listeners.
		tag.firstButton.setTag(item.getButtonTagInfo());
		tag.firstButton.setOnClickListener(firstListener);
		
		tag.secondButton.setText( secondButtonText );
		tag.secondButton.setOnClickListener(secondListener);
		tag.secondButton.setTag(item.getButtonTagInfo());

    UIHelper.updateButtonProgress(this.layoutInflater, this.getContext().getResources(), view, item, position, getCount(), tag.firstButton, tag.secondButton);
  }

	static class Tag {
		final ImageView imageView;
		final TextView textViewTop;
		final TextView textViewBottom;
		final Button firstButton;
		final Button secondButton;

		Tag(View row) {
			imageView = (ImageView) row.findViewById(R.id.dF);
			textViewTop = (TextView) row.findViewById(R.id.eT);
			textViewBottom = (TextView) row.findViewById(R.id.dJ);
			firstButton = (Button) row.findViewById(R.id.dg);
			secondButton = (Button) row.findViewById(R.id.fO);
		}


	}
}
