/*
 * Holds the state for one exit node row and hands it, with the clicked view, to
 * MainActivity.onExitNodeClicked, which does all the work.
 */
package home.netsentry.vpn;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.Set;

/**
 * Click listener for an exit node entry; forwards the click together with the
 * captured state to MainActivity.
 */
public final class ExitNodeClickListener implements View.OnClickListener {
        public final MainActivity activity;
        /**
         * Kept by reference, so the handler receives the same Set instance that was passed in. Any
         * change it makes is shared by every listener built with that set.
         */
        public final Set<Integer> selected;
        public final VpnDiagnostics.ExitNode exit;
        public final SharedPreferences prefs;
        public final TextView subtitle;

        public ExitNodeClickListener(MainActivity activity,
                              Set<Integer> selected,
                              VpnDiagnostics.ExitNode exit,
                              SharedPreferences prefs,
                              TextView subtitle) {
            this.activity = activity;
            this.selected = selected;
            this.exit = exit;
            this.prefs = prefs;
            this.subtitle = subtitle;
        }

        @Override
        public final void onClick(View v) {
            activity.onExitNodeClicked(selected, exit, prefs, subtitle, v);
        }
    }
