/*
 * Turns a list of WeatherFragment objects into RecyclerView rows. Each row inflates weather_row,
 * is scaled to the screen once, and is then filled by the fragment at that position through its
 * WeatherViews. Callers fill items directly and must notify the adapter of changes themselves.
 */
package app.showweather;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.countdowns.R;

import java.util.ArrayList;

import app.main.AppHelper;

/**
 * The compact forecast list: one row (weather_row) per period, each filled by the page fragment
 * of that period (built but never shown as a page).
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.RowHolder> {
    public ArrayList<WeatherFragment> items = new ArrayList<>();
    final DisplayMetrics metrics;

    /**
     * The host argument is not stored; only the metrics are kept, for scaling rows.
     */
    public DayAdapter(WeatherFragmentCallbacks host, DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final WeatherViews views = new WeatherViews();

        RowHolder(View row) {
            super(row);
            views.bindViews(row);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.weather_row, parent, false);
        // Scaling happens when a row is created, not on each bind, so a recycled row keeps its
        // size and is not scaled twice.
        AppHelper.scaleViewTree(row, AppHelper.screenScale(metrics));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The fragment at this position binds its data and popups into the recycled row's views.
        items.get(position).setButtonListeners(holder.views);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
