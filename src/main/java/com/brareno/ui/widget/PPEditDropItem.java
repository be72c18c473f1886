/*
 * Drop-down text field that inflates pp_widget_editdropitem around an AutoCompleteTextView, with
 * the same label, hint and textSize handling as the plain edit items. It adds two delete icons, an
 * arrow that opens the suggestion list, and an enable flag. The flag gates both the delete taps
 * and the showing of delete icons. A text watcher sets the EMPTY or NON_EMPTY status and shows the
 * delete icon that fits the arrow's visibility, and a focus listener swaps the frame background.
 * setEnable and setDisable change the flag and the field together, and selectedNextFocus moves
 * focus on after a suggestion is picked.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class PPEditDropItem extends RelativeLayout {
	Context ctx;
	/**
	 * Kept in step with the field's enabled state by setEnable and setDisable; while false, the
	 * delete icons ignore taps and are not revealed by typing.
	 */
	boolean enable = true;
	TextView label;
	AutoCompleteTextView edit;
	RelativeLayout editLayout;
	ProgressBar loading;
	/**
	 * Two delete icons: typing reveals iv_del when the arrow is visible and iv_del2 when it is
	 * not.
	 */
	ImageView iv_del, iv_del2 , iv_ok, iv_no, arrow_down;
	EditStatus status;
	
	enum EditStatus {
		EMPTY(R.drawable.pp_diag_edititem_icon_blank),
		NON_EMPTY(R.drawable.pp_diag_edititem_icon_blank),
		ERROR(R.drawable.pp_diag_edititem_icon_blank),
		OK (R.drawable.pp_diag_edititem_icon_blank);
		
		int resId;
		private EditStatus(int resId) {
			this.resId = resId;
		}
	}
	
	public class DefaultOnClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch ( status ) {
			case NON_EMPTY: 
				edit.setText("");
				break;
			default:
				break;
			}
		}
		
	}
	
	public PPEditDropItem(Context ctx , AttributeSet attrs) {
		super(ctx, attrs);
		// Kept so the arrow's click handler can pass it to UIHelper.isHideKeyboard.
		this.ctx = ctx;
		
		LayoutInflater.from(ctx).inflate(R.layout.pp_widget_editdropitem, this, true);
		
		editLayout = findViewById(R.id.pp_editdropitem_layout);
		
		String label_str = Utility.getString(getResources(), attrs, "text");
		String hint = Utility.getString(getResources(), attrs, "hint");
		String textSize = Utility.getString(getResources(), attrs, "textSize");
		
		setFocusable(false);
		
		label = findViewById(R.id.diag_tv1);
		edit = findViewById(R.id.diag_auto_tv1);
		iv_del = findViewById(R.id.diag_iv_delete);
		iv_del2 = findViewById(R.id.diag_iv_delete2);
		iv_ok = findViewById(R.id.diag_iv_check_ok);
		iv_no = findViewById(R.id.diag_iv_check_no);
		arrow_down = findViewById(R.id.diag_arrow_down);
		loading = findViewById(R.id.pp_edit_prog);
		
		status = EditStatus.EMPTY;
		
		
		if ( label_str == null || label_str.length() < 1) {
			removeView(label);
		} else {
			label.setText(label_str);
			label.setVisibility(View.VISIBLE);
		}
		
		// keep the keyboard out of fullscreen extract mode
		edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		edit.setHint(hint);
		if ( textSize != null ) {
			float size = Float.parseFloat(textSize.substring(0, textSize.length() - 2));
			edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
		// The offset is in pixels, pulling the suggestion list 4 px up toward the field.
		edit.setDropDownVerticalOffset(-4); 
		edit.setDropDownBackgroundResource(R.drawable.pp_edititem_bg_normal);
		Utility.setGlobalFont(edit);
		
		
		iv_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A disabled item leaves the text unchanged.
				if(!enable) return;
				edit.setText("");
				iv_del.setVisibility(View.INVISIBLE);
				
			}
		});
		iv_del2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!enable) return;
				edit.setText("");
				iv_del2.setVisibility(View.INVISIBLE);
				
			}
		});
		
		// core listener
		
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			  public void onTextChanged(CharSequence s, int start, int before, int count) {}

			  @Override
			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			  @Override
			  public void afterTextChanged(Editable s) {
				  // An empty field only sets the status; the delete icons are hidden solely by
				  // their own click handlers.
				  if ( s.length() < 1 ) setStatus(EditStatus.EMPTY);
				  else { 
					  setStatus(EditStatus.NON_EMPTY); 
					  // When disabled, the status still changes but no delete icon is shown.
					  if(enable) {
					  if(arrow_down.getVisibility() == View.VISIBLE) {
						  iv_del.setVisibility(View.VISIBLE);
					  }else {
						  iv_del2.setVisibility(View.VISIBLE);
					  }
			      }
				}
			  }
		});

    	// The background shows focus on the surrounding frame, not on the text field itself.
    	edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, final boolean hasFocus) {
				
				if(hasFocus){
					editLayout.setBackgroundResource(R.drawable.pp_edititem_bg_focused);
				}else{
					editLayout.setBackgroundResource(R.drawable.pp_edititem_bg_normal);
				}
			}
		});

        arrow_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is shown only when UIHelper.isHideKeyboard returns false for this
                // window.
                if( !UIHelper.isHideKeyboard(ctx,getWindowToken()) ){
                	edit.showDropDown();
                }
            }
        });
		
	}
	
	public void setStatus(EditStatus status) {
		this.status = status;
	}
	
	public EditText getEdit() { return edit; }
	public TextView getLabel() { return label; }
	public ImageView getIconOK() { return iv_ok; }
	public ImageView getIconNO() { return iv_no; }
	public ImageView getIconArrow() { return arrow_down; }
	
	public ProgressBar getLoading() { return loading; }
	
	public String getEditVal() {
		return edit.getEditableText().toString();
	}
	
	public void setEnable(){
		enable = true;
		edit.setEnabled(true);
		edit.setClickable(true);
	}
	
	public void setDisable() {
		enable= false;
		edit.setEnabled(false);
		edit.setClickable(false);
	}
	
	/**
	 * Replaces any item-click listener already set on the field, so only the last nextView passed
	 * in receives focus after a suggestion is chosen.
	 */
	public void selectedNextFocus(final View nextView) {
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?>parent, View view,int position, long id){
				nextView.requestFocus();
			}
			
		});
	}

    public AutoCompleteTextView getAutoCompleteTextView() {
        return edit;
    }

    public void showDropDown() {
        edit.showDropDown();
    }
	
}
