/*
 * Feeds a RecyclerView with a header row followed by one row per available time slot, each showing
 * a formatted date and its count of free places. Two parallel lists hold the data, so the date at
 * index i pairs with the count at index i. Until setLoading(false) is called, the list shows a
 * single loading row. After that it shows the header plus every date. Taps on a slot row go to the
 * listener with that row's adapter position.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;
import java.util.Date;

public class AvailabilityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_LOADING = 0;
    private static final int CELL_HEADER = 1;
    private static final int CELL_AVAILABILITY = 2;

    private OnItemClickListener mListener;
    private SharedDateFormatter mShareDateFormatter;
    private ArrayList<Date> fechas;
    /**
     * Parallel to fechas: onBindViewHolder reads both lists at the same index, so this list must
     * be at least as long as fechas.
     */
    private ArrayList<Integer> disponibilidad;
    private boolean loading;

    public AvailabilityAdapter(Context mContext, ArrayList<Date> fechas, ArrayList<Integer> disponibilidad, OnItemClickListener listener) {
        mListener = listener;
        this.fechas = fechas;
        this.disponibilidad = disponibilidad;
        mShareDateFormatter = new SharedDateFormatter(mContext);
        // Starts in loading mode, so the first layout shows only the loading row, whatever fechas
        // holds.
        loading = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case CELL_LOADING: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                holder = new ViewHolderLoading(view);
                break;
            }
            case CELL_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_availability_header, parent, false);
                holder = new ViewHolderHeader(view);
                break;
            }
            case CELL_AVAILABILITY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_availability, parent, false);
                holder = new ViewHolderAvailability(view);
                break;
            }
            // Any other type code is built as a slot row.
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_availability, parent, false);
                holder = new ViewHolderAvailability(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        if (mHolder instanceof ViewHolderAvailability) {
            // Row 0 is the header, so adapter position 1 maps to list index 0; for example,
            // position 3 shows fechas.get(2) and disponibilidad.get(2).
            Date fecha = fechas.get(position - 1);
            Integer lugares = disponibilidad.get(position - 1);
            ViewHolderAvailability holder = (ViewHolderAvailability) mHolder;
            holder.horarioText.setText(mShareDateFormatter.formatAvailable(fecha));
            holder.lugaresText.setText(lugares + " lugares disponibles");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Loading takes precedence: while it is true, every position, including 0, is a loading
        // cell.
        return loading ? CELL_LOADING :
                (position == 0) ? CELL_HEADER : CELL_AVAILABILITY;
    }

    @Override
    public int getItemCount() {
        if (loading)
            return 1;
        else
            return fechas.size() + 1;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // A full refresh is used because the row count jumps between 1 and fechas.size() + 1 when
        // the mode changes.
        notifyDataSetChanged();
    }

    public void setFechas(ArrayList<Date> fechas, ArrayList<Integer> disponibilidad) {
        this.fechas = fechas;
        this.disponibilidad = disponibilidad;
        notifyDataSetChanged();
    }

    public class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ViewHolderLoading(View view) {
            super(view);
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(View view) {
            super(view);
        }
    }

    public class ViewHolderAvailability extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView horarioText;
        private TextView lugaresText;

        public ViewHolderAvailability(View view) {
            super(view);
            horarioText = (TextView) view.findViewById(R.id.text_fecha);
            lugaresText = (TextView) view.findViewById(R.id.text_lugares);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The index includes the header row, so the first slot is reported as 1; subtract 1 to
            // index fechas.
            if (mListener != null) mListener.onListItemClick(getLayoutPosition());
        }
    }

    public interface OnItemClickListener {
        public void onListItemClick(int clickedItemIndex);
    }
}
