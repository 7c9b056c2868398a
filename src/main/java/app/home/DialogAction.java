/*
 * Handles a dialog click according to mode. Mode 0 passes trimmed EditText text to a Consumer. Any
 * other mode opens a RecordInfo picked from a list.
 */
package app.home;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belbevik.launcher.HomeActivity;

import java.util.List;
import java.util.function.Consumer;

public final class DialogAction implements DialogInterface.OnClickListener {
    public final Object target, payload;
    public final int mode;
    public DialogAction( Object target,Object payload, int mode) {
        this.mode=mode;
        this.target=target;
        this.payload=payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object  payload = this.payload, target=this.target;

        switch(mode) {
            case 0:
                String text = ((EditText)payload).getText().toString().trim();
                ((Consumer)target).accept(text);
                return;
            default:
                HomeActivity activity = (HomeActivity)target;
                List<RecordInfo> list = (List<RecordInfo>) payload;
                // which is the clicked item's index, so the list must follow the dialog's item
                // order.
                final RecordInfo item =  list.get(which);
                final String title = item.title;
                String source = item.source;
                // The subtitle joins the source and the formatted publishing time with " · ". A sign-in
                // notice is added on a new line when the source starts with "WSJ".
                activity.openArticle(title,source + " · " + InsightsRepository.formatTime(item.publishedAt)
                        + (source.startsWith("WSJ")
                        ? "\nPublisher sign-in may be required." : ""), item.url);
        }
    }
}
