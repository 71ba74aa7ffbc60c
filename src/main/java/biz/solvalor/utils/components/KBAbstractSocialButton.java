package biz.solvalor.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dratenix.social.R;

/**
 * Image button whose drawable state reflects the checked and processing
 * states, which helps to choose the image to use.
 * 
 */
public abstract class KBAbstractSocialButton extends ImageButton{

    public interface KBSocialButtonListener{

        public void actionIsCompleted(boolean success, int callResult, boolean needToLogin);

        public void actionIsStarted();

        public void checkIsCompleted(boolean success, int callResult);

        public void checkIsStarted();

    }

    /**
     * Custom attributes that drawable selectors can match to pick the checked or processing image.
     */
    private static final int[] STATE_CHECKED = { R.attr.state_checked };
    private static final int[] STATE_PROCESSING = { R.attr.state_processing };

    /** The element ID to check. */
    public String socialId = null;

    /** The listener to active callbacks. */
    public KBSocialButtonListener listener;

    /** A boolean indicated if we are checking or not. */
    private boolean _processing = false;

    /** Whether the social action is already done. */
    private boolean _checked = false;

    public KBAbstractSocialButton(Context context){
        super(context);
    }

    public KBAbstractSocialButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public KBAbstractSocialButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Check if user did Social action.
     */
    public abstract void checkSocialAction();

    /**
     * Perform the Social action.
     */
    public abstract void doSocialAction();

    public String getSocialId(){
        return socialId;
    }

    public boolean isChecked(){
        return _checked;
    }

    public boolean isProcessing(){
        return _processing;
    }

    /**
     * A click listener is set on every attach, so it replaces any listener set on this view before
     * it was attached.
     */
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Attach click listener
        this.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // A button that is already checked ignores clicks.
                if(!isChecked()){
                    doSocialAction();
                }
            }
        });
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace){
        // Two extra slots are reserved so that both custom states fit when merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if(isChecked()){
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }

        if(isProcessing()){
            mergeDrawableStates(drawableState, STATE_PROCESSING);
        }

        return drawableState;
    }

    public void setChecked(boolean value){
        _checked = value;
        // refreshDrawableState calls onCreateDrawableState again, so the image updates to the new
        // state.
        refreshDrawableState();
    }

    public void setListener(KBSocialButtonListener listener){
        this.listener = listener;
    }

    public void setProcessing(boolean value){
        _processing = value;
        // The processing state is shown only through the drawable and does not block clicks.
        refreshDrawableState();
    }

    public void setSocialId(String socialId){
        this.socialId = socialId;
    }
}
