/*
 * Feeds a RecyclerView with catalogue entries, one row per ApplicationModel, each showing name,
 * company and version with a download or update button and an optional beta button. Callers add
 * entries with addItem and must notify the adapter themselves, since only clear notifies the view.
 * Button clicks go to the OnApplicationSelected listener. Each bind first shows a placeholder
 * icon, then fetches the entry's image on an IO thread with a client shared by all rows and sets
 * the bitmap on the main thread if the row still shows that entry.
 */
package cz.jalrato.fikupdater.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.jalrato.fikupdater.ApplicationModel;
import cz.jalrato.fikupdater.R;
import cz.jalrato.fikupdater.RestClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ApplicationRecyclerAdapter extends RecyclerView.Adapter<ApplicationRecyclerAdapter.ViewHolder> {
    private static final String TAG = ApplicationRecyclerAdapter.class.getSimpleName();
    private final Context context;
    private final List<ApplicationModel> applications = new ArrayList<>();
    /**
     * One client serves every image load of this adapter; redirects are followed and TLS versions
     * are widened on old Android.
     */
    private final OkHttpClient client = RestClient.enableTls13OnPreLollipop(new OkHttpClient.Builder().followRedirects(true)).build();
    /**
     * Must be set before any row's button is clicked, because the click handlers call it without a
     * null check.
     */
    private OnApplicationSelected listener;

    public interface OnApplicationSelected {
        void onApplicationSelected(ApplicationModel application);

        void onBetaSelected(ApplicationModel application);
    }

    public ApplicationRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnApplicationSelected listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the view, so a notifyDataSetChanged or similar call has to follow.
     */
    public void addItem(ApplicationModel application) {
        applications.add(application);
    }

    public void clear() {
        applications.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only for layout parameters.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_application_box, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ApplicationModel application = applications.get(position);
        holder.titleTextView.setText(application.name);
        holder.companyTextView.setText(application.company);
        holder.versionTextView.setText(application.version_name);

        // Three labels: not installed gives Download, installed and outdated gives Update,
        // otherwise Up to date; e.g. installed=true, require_update=false shows Up to date.
        if (!application.installed) {
            holder.downloadButton.setText(R.string.button_download);
        } else if (application.require_update) {
            holder.downloadButton.setText(R.string.button_update);
        } else {
            holder.downloadButton.setText(R.string.button_up_to_date);
        }
        // Enabled exactly when the label is Download or Update, so an up-to-date row's button
        // cannot be clicked.
        holder.downloadButton.setEnabled(!application.installed || application.require_update);
        holder.downloadButton.setOnClickListener(v -> listener.onApplicationSelected(application));
        // The beta button is shown only when the entry has a beta APK URL.
        holder.betaButton.setVisibility(application.apk_url_beta != null ? View.VISIBLE : View.GONE);
        holder.betaButton.setOnClickListener(v -> listener.onBetaSelected(application));

        // Reset first, because a recycled holder may still show the bitmap of the entry it showed
        // before.
        holder.imageView.setImageResource(R.drawable.placeholder);
        // The tag records which image URL the row now expects; the subscriber compares against it
        // before setting the bitmap.
        holder.imageView.setTag(application.image);
        Observable
                .fromCallable(() -> {
                    // Runs on the IO scheduler, and try-with-resources closes the response; a body
                    // that cannot be decoded gives a null bitmap, which the subscriber ignores,
                    // while a thrown error goes to the logging handler.
                    try (Response response = client.newCall(new Request.Builder().url(application.image).build()).execute()) {
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // the row may show another application by now
                    if (bitmap != null && application.image.equals(holder.imageView.getTag())) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }, throwable -> Timber.tag(TAG).e(throwable, "Error loading image %s", application.image));
    }

    @Override
    public int getItemCount() {
        return applications.size();
    }

    /**
     * Looks up a row's views once when the row is inflated, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleTextView;
        final TextView companyTextView;
        final TextView versionTextView;
        final Button downloadButton;
        final Button betaButton;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            companyTextView = itemView.findViewById(R.id.companyTextView);
            versionTextView = itemView.findViewById(R.id.versionTextView);
            downloadButton = itemView.findViewById(R.id.downloadButton);
            betaButton = itemView.findViewById(R.id.betaButton);
        }
    }
}
