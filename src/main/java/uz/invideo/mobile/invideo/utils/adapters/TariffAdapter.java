/*
 * Lists tariffs, each with a radio button, name, price and a collapsible description. The radio is
 * checked for the tariff whose id matches the current one. Tapping the radio reports the row
 * position through the shared click interface, while tapping the name or price toggles the
 * description in that row only. The current id is kept in the adapter and passed to each bind.
 */
package uz.invideo.mobile.invideo.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.pojo.TariffDetail;

public class TariffAdapter extends RecyclerView.Adapter<TariffAdapter.ViewHolder> {

    /**
     * Must not be null: getItemCount and onBindViewHolder use it without a check.
     */
    private List<TariffDetail> tariffs;
    private OnClickListener listener;
    private int currentTariffId;

    public TariffAdapter(List<TariffDetail> tariffs, int currentID, OnClickListener listener) {
        this.tariffs = tariffs;
        this.currentTariffId = currentID;
        this.listener = listener;
    }

    @Override
    public TariffAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tariff_one_item, parent, false);

        return new TariffAdapter.ViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(TariffAdapter.ViewHolder holder, int position) {
        if (holder != null)
            holder.bind(currentTariffId, tariffs.get(position));
    }

    @Override
    public int getItemCount() {
        return tariffs.size();
    }

    /**
     * Only stores the id; radios update when their rows are rebound.
     */
    public void setCurrentTariffId(int id) {
        currentTariffId = id;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RadioButton radio;
        TextView name;
        TextView price;
        TextView desc;

        OnClickListener listener;

        public ViewHolder(View itemView, OnClickListener listener) {
            super(itemView);
            radio = (RadioButton) itemView.findViewById(R.id.tariff_check);
            // Only the radio reports taps to the listener.
            if (listener != null) {
                radio.setOnClickListener(this);
                this.listener = listener;
            }

            name = (TextView) itemView.findViewById(R.id.tariff_name);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeDescVisability();
                }
            });
            price = (TextView) itemView.findViewById(R.id.tariff_price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeDescVisability();
                }
            });
            desc = (TextView) itemView.findViewById(R.id.tariff_desc);
            // Each new holder starts collapsed, but a recycled holder keeps whatever state its
            // description was last toggled to.
            desc.setVisibility(View.GONE);
        }

        private void changeDescVisability() {
            int status = desc.getVisibility();
            desc.setVisibility(status == View.GONE ? View.VISIBLE: View.GONE);
        }

        public void bind(int currentTariffId, TariffDetail tariff) {
            // Only rows whose active flag equals "1" are filled in; other rows keep their views
            // unchanged.
            if (tariff.getActiveu().equals("1")) {
                // The id string is parsed as an int; a non-numeric id throws
                // NumberFormatException.
                radio.setChecked(currentTariffId == Integer.parseInt(tariff.getTariff_id()));
                name.setText(tariff.getTariff_name());
                price.setText(tariff.getTariff_cost_length());

                desc.setText(tariff.getTariff_desc());
            }
        }

        @Override
        public void onClick(View v) {
            listener.onClick(getAdapterPosition());
        }
    }
}
