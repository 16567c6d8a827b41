package cz.jalrato.fikupdater;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// Starts the app in its host, Robolectric, as a device would (App, then MainActivity), waits for the catalogue and prints the screen.
// Not part of the default test run: the README says how to start it.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> rows = rows(activity);
        System.out.println("FIK Updater " + text(activity.findViewById(android.R.id.content), R.id.versionTextView));
        if (activity.findViewById(R.id.no_connection).getVisibility() == View.VISIBLE) {
            System.out.println(activity.getString(R.string.no_connection));
        }
        rows.forEach(System.out::println);
    }

    // Once the catalogue is fetched, a line a row of the list: name | company | version | download button | beta button
    static List<String> rows(MainActivity activity) throws InterruptedException {
        final ViewGroup list = activity.findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> activity.findViewById(R.id.progresbar).getVisibility() == View.GONE && list.getChildCount() == activity.adp.getItemCount());
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final View download = row.findViewById(R.id.downloadButton);
            rows.add(String.join(" | ", text(row, R.id.titleTextView), text(row, R.id.companyTextView), text(row, R.id.versionTextView),
                    text(row, R.id.downloadButton) + (download.isEnabled() ? "" : " (disabled)"),
                    row.findViewById(R.id.betaButton).getVisibility() == View.VISIBLE ? "beta" : "no beta"));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
