/*
 * AlertDialog that shows either a simple layout (one progress bar and a message) or, when style is
 * 1, a detailed layout that adds a "total" bar, counts, percentages and a detail line. Views exist
 * only after onCreate inflates them. Before that, every setter saves its value in a pending field,
 * and onCreate replays those values onto the new widgets. In style 1, each change to either bar
 * sends an empty message to updateHandler, which redraws the count and percent texts. setStyle
 * must be called before the dialog is created, because onCreate picks the layout from style.
 */
package app.util;

import com.meltevel.gallerylocklite.R;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ProgressDialog2 extends AlertDialog{
  private ProgressBar progressBar;

  private Context appContext;
  private boolean showExtras = false;

  /**
   * Uses the dialogTheme style. showExtras only has an effect in style 1, where onStart applies
   * it.
   */
  public ProgressDialog2(Context context, boolean showExtras) {
    this(context, R.style.dialogTheme);
    this.showExtras = showExtras;
  }

  public ProgressDialog2(Context context, int theme) {
    super(context, theme);
    this.appContext = context;
  }

  private void updateExtrasVisibility() {
    // Only the detailed layout has these four views. In any other style they stay null, so
    // returning early avoids touching them.
    if (this.style != 1) {
      return;

    }
    if (this.showExtras)

    {
      this.totalProgressBar.setVisibility(View.VISIBLE);
      this.totalNumberView.setVisibility(View.VISIBLE);
      this.totalPercentView.setVisibility(View.VISIBLE);
      this.detailView.setVisibility(View.VISIBLE);
    } else

    {
      this.totalProgressBar.setVisibility(View.GONE);
      this.totalNumberView.setVisibility(View.GONE);
      this.totalPercentView.setVisibility(View.GONE);
      this.detailView.setVisibility(View.GONE);
    }

  }

  private void sendUpdate() {
    // updateHandler is created only for style 1, so the other style never sends messages to it.
    if (this.style == 1)

      this.updateHandler.sendEmptyMessage(0);
  }

  public void incrementProgressBy(int amount) {
    if (this.progressBar != null) {
      this.progressBar.incrementProgressBy(amount);
      sendUpdate();
    } else {
      // Increments made before onCreate add up. For example, two calls with 5 leave
      // pendingIncrement at 10, which onCreate applies once.
      this.pendingIncrement += amount;
    }
  }

  public void incrementTotalProgressBy(int amount) {
    if (this.totalProgressBar != null) {
      this.totalProgressBar.incrementProgressBy(amount);
      sendUpdate();
    } else {
      this.pendingTotalIncrement += amount;
    }
  }

  public void incrementSecondaryProgressBy(int amount) {
    if (this.progressBar != null) {
      this.progressBar.incrementSecondaryProgressBy(amount);
      sendUpdate();
    } else {
      this.pendingSecondaryIncrement += amount;
    }
  }

  public void setIndeterminate(boolean indeterminate) {
    if (this.progressBar != null) {
      this.progressBar.setIndeterminate(indeterminate);
    } else {
      this.pendingIndeterminate = indeterminate;
    }
  }

  public void setIndeterminateDrawable(Drawable drawable) {
    if (this.progressBar != null) {
      this.progressBar.setIndeterminateDrawable(drawable);
    } else {
      this.pendingIndeterminateDrawable = drawable;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LayoutInflater localLayoutInflater = LayoutInflater.from(this.appContext);
    if (this.style == 1) {
      // A Handler made without a Looper binds to the thread running onCreate. Redraws therefore
      // run there, whichever thread calls sendUpdate.
      this.updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);

          int progress = totalProgressBar.getProgress();
          int max = totalProgressBar.getMax();
          double dprogress = progress;
          double dmax = max;
          String format = progressNumberFormat;
          // Counts get thousands grouping and a Kb suffix. For example, progress 1234 with max
          // 5678 shows "1,234/5,678 Kb".
          totalNumberView.setText(new DecimalFormat("#,###").format(progress)
              + "/" + new DecimalFormat("#,###").format(max) + " Kb");
          // percentFormat keeps no fraction digits, so 1234/5678 ≈ 0.217 shows as "22%". A max of
          // 0 gives a non-finite quotient here, not an exception.
          String percent = percentFormat.format(dprogress / dmax);
          SpannableString text = new SpannableString(percent);
          // Makes the whole percent string bold.
          text.setSpan(new StyleSpan(1), 0, text.length(), 33);
          totalPercentView.setText(text);
          int progress1 = progressBar.getProgress();
          int max1 = progressBar.getMax();
          dprogress = progress1;
          dmax = max1;
          String format1 = progressNumberFormat;
          // The item bar's counts use the same grouping as the total bar but carry no unit.
          progressNumberView.setText(new DecimalFormat("#,###")
              .format(progress1) + "/"
              + new DecimalFormat("#,###").format(max1));
          text = new SpannableString(percentFormat.format(dprogress / dmax));
          text.setSpan(new StyleSpan(1), 0, text.length(), 33);
          progressPercentView.setText(text);
          return;
        }
      };

      View view = localLayoutInflater.inflate(R.layout.progressDialogDetailed, null);

      this.progressBar = ((ProgressBar) view
          .findViewById(R.id.progressBar));
      this.totalProgressBar = ((ProgressBar) view
          .findViewById(R.id.totalProgressBar));
      this.progressNumberView = ((TextView) view
          .findViewById(R.id.progressNumber));
      this.totalNumberView = ((TextView) view
          .findViewById(R.id.totalNumber));
      this.progressNumberFormat = "%d/%d";
      this.progressPercentView = ((TextView) view
          .findViewById(R.id.progressPercent));
      this.totalPercentView = ((TextView) view
          .findViewById(R.id.totalPercent));
      this.percentFormat = NumberFormat.getPercentInstance();
      this.percentFormat.setMaximumFractionDigits(0);
      this.detailView = ((TextView) view
          .findViewById(R.id.detailText));
      setView(view);
    } else {
      View view = localLayoutInflater.inflate(
          R.layout.progressDialogSimple, null);

      this.progressBar = ((ProgressBar) view
          .findViewById(R.id.progressBar));
      this.messageView = ((TextView) view
          .findViewById(R.id.messageText));
      setView(view);
    }
    // Apply values that were set before the views existed
    if (this.pendingMax > 0) {
      this.setMax(pendingMax);
    }
    if (this.pendingTotalMax > 0) {
      this.setTotalMax(pendingTotalMax);
    }
    // Progress is replayed after both maxima. Otherwise a pending progress of 150 with a pending
    // max of 200 would be clamped to ProgressBar's default max of 100.
    if (this.pendingProgress > 0) {
      this.setProgress(pendingProgress);
    }
    if (this.pendingTotalProgress > 0) {
      this.setTotalProgress(pendingTotalProgress);
    }
    if (this.pendingSecondaryProgress > 0) {
      this.setSecondaryProgress(pendingSecondaryProgress);
    }
    // Increments come after the absolute values, so they add on top of the replayed progress.
    if (this.pendingIncrement > 0) {
      this.incrementProgressBy(pendingIncrement);

    }
    if (this.pendingTotalIncrement > 0) {
      this.incrementTotalProgressBy(pendingTotalIncrement);

    }
    if (this.pendingSecondaryIncrement > 0) {
      this.incrementSecondaryProgressBy(pendingSecondaryIncrement);
    }
    if (this.pendingProgressDrawable != null) {
      this.setProgressDrawable(pendingProgressDrawable);
    }

    if (this.pendingIndeterminateDrawable != null) {
      this.setIndeterminateDrawable(pendingIndeterminateDrawable);
    }
    if (this.pendingMessage != null) {
      this.setMessage(pendingMessage);
    }

    // This runs whatever the pending value is, so a dialog never set to indeterminate gets false.
    setIndeterminate(this.pendingIndeterminate);
    // A single refresh so that the style-1 texts match the replayed bar values.
    sendUpdate();
    // setView must come before this call, because AlertDialog installs its content view in
    // onCreate.
    super.onCreate(savedInstanceState);
    return;
  }

  @Override
  public void onStart() {
    super.onStart();
    this.started = true;
    // Visibility is applied again on every start, after onCreate has created the views.
    updateExtrasVisibility();

  }

  @Override
  protected void onStop() {
    super.onStop();
    this.started = false;
  }

  public void setMax(int max) {
    if (this.progressBar != null) {
      this.progressBar.setMax(max);
      sendUpdate();
    } else {
      this.pendingMax = max;
    }
  }

  public void setTotalMax(int max) {
    if (this.totalProgressBar != null) {
      this.totalProgressBar.setMax(max);
      sendUpdate();
    } else {
      this.pendingTotalMax = max;
    }
  }

  public void setMessageText(String message) {
    // messageView exists only in the simple layout and only after onCreate, so this needs style
    // other than 1 and a created dialog.
    this.messageView.setText(message);
  }

  /**
   * Before onCreate the value is kept in pendingProgress and applied when the views exist.
   */
  public void setProgress(int progress) {
    if (this.progressBar != null) {
      this.progressBar.setProgress(progress);
      sendUpdate();
    } else {
      this.pendingProgress = progress;
    }
  }

  @Override
  public void setMessage(CharSequence message) {
    if (this.progressBar != null) {
      // The detailed layout has no messageView, so in style 1 the text goes to AlertDialog's own
      // message area.
      if (this.style == 1) {
        super.setMessage(message);
      } else {
        this.messageView.setText(message);
      }
    } else {
      this.pendingMessage = message;
    }
  }

  public void setTotalProgress(int progress) {
    if (this.totalProgressBar != null) {
      this.totalProgressBar.setProgress(progress);
      sendUpdate();
    } else {
      this.pendingTotalProgress = progress;
    }
  }

  public void setProgressDrawable(Drawable drawable) {
    if (this.progressBar != null) {
      this.progressBar.setProgressDrawable(drawable);
    } else {
      this.pendingProgressDrawable = drawable;
    }
  }

  public void setStyle(int style) {
    // Takes effect only if called before onCreate. Later, sendUpdate would check the new style
    // while the handler and views still match the old one.
    this.style = style;
  }

  public void setSecondaryProgress(int secondaryProgress) {
    if (this.progressBar != null) {
      this.progressBar.setSecondaryProgress(secondaryProgress);
      sendUpdate();
    } else {
      this.pendingSecondaryProgress = secondaryProgress;
    }
  }

  public void setDetailText(String message) {
    // detailView exists only in style 1 and only after onCreate.
    this.detailView.setText(message);
  }

  /**
   * 1 selects the detailed layout; any other value selects the simple one.
   */
  private int style = 0;

  private TextView progressPercentView;

  private TextView totalPercentView;
  private NumberFormat percentFormat;
  private CharSequence pendingMessage;
  private int pendingTotalIncrement;
  private int pendingTotalMax;
  private ProgressBar totalProgressBar;
  private int pendingTotalProgress;
  /**
   * Stays null unless style is 1.
   */
  private Handler updateHandler;
  private TextView detailView;
  private TextView messageView;
  private boolean started;
  private int pendingProgress;
  private int pendingMax;
  private int pendingIncrement;
  private int pendingSecondaryIncrement;
  /**
   * Defaults to false, and onCreate always applies it.
   */
  private boolean pendingIndeterminate;
  private int pendingSecondaryProgress;
  private Drawable pendingProgressDrawable;
  private Drawable pendingIndeterminateDrawable;
  private TextView progressNumberView;
  private TextView totalNumberView;
  private String progressNumberFormat;
}
