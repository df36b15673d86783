/*
 * Shows the terms text in a scroll view and returns RESULT_OK when the user agrees. If the text is
 * taller than the view, the agree button is disabled after the first layout pass. It is enabled
 * again only once the user has scrolled to the bottom. Short text leaves the button enabled from
 * the start.
 */
package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

import br.com.sybefen.bizzapp.R;

public class TermsAndConditionsActivity extends AbstractActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_terms_and_conditions);

    findViewsByIds();
    addListeners();
    checkIfHaveScroll();
  }

  private void findViewsByIds() {
    btnReadAndAgree = findViewById(R.id.btnReadAndAgree);
    scroll = findViewById(R.id.scroll);
  }

  private void addListeners() {

    btnReadAndAgree.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
      }
    });

    scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {

        if (scroll != null) {
          View view = scroll.getChildAt(0);

          // The bottom counts as reached when the child's bottom edge fits inside the visible
          // window. For example, a child ending at 1000 in a view 800 high counts as read once
          // scrollY reaches 200. Nothing disables the button again afterwards.
          if (view.getBottom() <= (scroll.getHeight() + scroll.getScrollY())) {
            enableButton(btnReadAndAgree);
          }
        }
      }
    });
  }

  private void checkIfHaveScroll() {
    // Posted so the heights are read only after layout; before then both are zero.
    scroll.post(new Runnable() {
      @Override
      public void run() {
        if (canScroll()) {
          disableButton(btnReadAndAgree);
        }
      }
    });
  }

  private void disableButton(Button btn) {
    btn.setEnabled(false);
    btn.setTextColor(getResources().getColor(R.color.colorDefaultDark));
    btn.setBackground(getResources().getDrawable(R.drawable.btn_disabled));
  }

  private void enableButton(Button btn) {
    btn.setEnabled(true);
    btn.setTextColor(getResources().getColorStateList(R.color.text_yellow_button));
    btn.setBackground(getResources().getDrawable(R.drawable.btn_clicked_yellow));
  }

  private boolean canScroll() {
    View child = scroll.getChildAt(0);

    if (child != null) {
      int childHeight = child.getHeight();
      return scroll.getHeight() < childHeight + scroll.getPaddingTop() + scroll.getPaddingBottom();
    }

    return false;
  }

  // Components
  private Button btnReadAndAgree;
  private ScrollView scroll;
}
