/*
 * Shows text cut to a maximum number of lines, ending in "..." at a word boundary, by measuring
 * candidate strings with a StaticLayout built from the view's own paint, width and spacing. Text
 * set from outside is kept in fullText and marked stale in onTextChanged. onDraw then runs
 * resetText, which writes the shortened text back through super.setText. The programmaticChange
 * flag stops that write from replacing fullText. Line spacing and the line limit are mirrored in
 * fields so the measuring layout matches what is drawn. Listeners hear only when the ellipsized
 * state flips.
 */
package biz.solvalor.utils.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dratenix.social.R;

import java.util.ArrayList;
import java.util.List;

public class KBTextView
  extends TextView
{
  private static final String ELLIPSIS = "...";
  private String fullText;
  private boolean isEllipsized;
  private boolean isStale;
  private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
  /**
   * -1 means no limit, and resetText then shows fullText unchanged.
   */
  private int maxLines = -1;
  private float lineSpacingMultiplier = 1.0f;
  private float lineAdditionalVerticalPadding = 0.0f;
  /**
   * True only around the super.setText call in resetText, so onTextChanged can tell the view's own
   * writes from a caller's.
   */
  private boolean programmaticChange;
  
  public KBTextView(Context context)
  {
    super(context);
    init(context, null);
  }
  
  public KBTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs);
  }
  
  public KBTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs);
  }
  
  private Layout createWorkingLayout(String workingText)
  {
    // Uses the same paint, padding-free width and spacing as the view, so the line counts match
    // the drawn text; includepad is off.
    return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier, this.lineAdditionalVerticalPadding, false);
  }
  
  private void init(Context context, AttributeSet attrs)
  {
    // attrs is null for the one-argument constructor.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KBTextView);
    int indexCount = a.getIndexCount();
    for (int i = 0; i < indexCount; i++)
    {
      int attr = a.getIndex(i);
      switch (attr)
      {
      // A name "Foo" loads "fonts/Foo.ttf".
      case R.styleable.KBTextView_fontName:
        String fontName = a.getString(attr);
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf");
        setTypeface(font);
        
        break;
      case R.styleable.KBTextView_maxLinesCount:
        // A missing attribute gives -1, which means no limit; setMaxLines also marks the text
        // stale.
        setMaxLines(a.getInt(attr, -1));
      }
    }
    a.recycle();
  }
  
  private void resetText()
  {
    int maxLines = getMaxLines();
    String workingText = this.fullText;
    boolean ellipsized = false;
    if ((maxLines != -1) && 
      (createWorkingLayout(workingText).getLineCount() > maxLines))
    {
      // Example: maxLines 2 and text wrapping to 3 lines. getLineEnd(1) is the offset just after
      // the second line, so the first two lines are kept and trimmed; the loop below then drops
      // words until the text plus "..." fits.
      workingText = this.fullText.substring(0, createWorkingLayout(this.fullText).getLineEnd(maxLines - 1)).trim();
      while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines)
      {
        int lastSpace = workingText.lastIndexOf(' ');
        // With no space left, as with one long word, the loop stops and the ellipsis is still
        // appended, even if the result wraps past maxLines.
        if (lastSpace == -1) {
          break;
        }
        workingText = workingText.substring(0, lastSpace);
      }
      workingText = workingText + ELLIPSIS;
      ellipsized = true;
    }
    // Skipping an identical write avoids another onTextChanged and relayout on each draw.
    if (!workingText.equals(getText()))
    {
      this.programmaticChange = true;
      try
      {
        super.setText(workingText);
      }
      finally
      {
        this.programmaticChange = false;
      }
    }
    // Cleared here, so later draws reuse the text until the text or the line limit changes.
    this.isStale = false;
    // Listeners fire only on a change of state, not on every recompute.
    if (ellipsized != this.isEllipsized)
    {
      this.isEllipsized = ellipsized;
      for (EllipsizeListener listener : this.ellipsizeListeners) {
        listener.ellipsizeStateChanged(ellipsized);
      }
    }
  }
  
  public void addEllipsizeListener(EllipsizeListener listener)
  {
    if (listener == null) {
      // Rejects null up front, so a null never reaches the notification loop in resetText.
      throw new NullPointerException();
    }
    this.ellipsizeListeners.add(listener);
  }
  
  public int getMaxLines()
  {
    return this.maxLines;
  }
  
  public boolean isEllipsized()
  {
    return this.isEllipsized;
  }
  
  protected void onDraw(Canvas canvas)
  {
    if (this.isStale)
    {
      // Clears any platform truncation through super, since this class's setEllipsize ignores
      // calls, before recomputing.
      super.setEllipsize(null);
      resetText();
    }
    super.onDraw(canvas);
  }
  
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
  {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    // fullText keeps the caller's untruncated text, because the view's own shortened writes are
    // excluded.
    if (!this.programmaticChange)
    {
      this.fullText = text.toString();
      this.isStale = true;
    }
  }
  
  public void removeEllipsizeListener(EllipsizeListener listener)
  {
    this.ellipsizeListeners.remove(listener);
  }
  
  /**
   * Ignores any requested truncation mode; only resetText shortens the text.
   */
  public void setEllipsize(TextUtils.TruncateAt where) {}
  
  /**
   * Stored so that createWorkingLayout measures with the same spacing the view draws with.
   */
  public void setLineSpacing(float add, float mult)
  {
    this.lineAdditionalVerticalPadding = add;
    this.lineSpacingMultiplier = mult;
    super.setLineSpacing(add, mult);
  }
  
  public void setMaxLines(int maxLines)
  {
    super.setMaxLines(maxLines);
    this.maxLines = maxLines;
    // The next onDraw recomputes the shortened text for the new limit.
    this.isStale = true;
  }
  
  /**
   * Called from resetText, so during onDraw on the UI thread.
   */
  public interface EllipsizeListener
  {
    void ellipsizeStateChanged(boolean ellipsized);
  }
}
