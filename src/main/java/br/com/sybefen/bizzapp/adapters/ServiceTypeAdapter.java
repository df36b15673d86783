/*
 * Lists services in a RecyclerView, each with a radio button, and allows one choice at a time. A
 * click on a row's container reaches the ViewHolder's onClick, which moves the check to that row
 * and remembers its service. The click and the service are then forwarded to the ServiceTypeClicks
 * callback. Binding restores the check by comparing each service with the remembered one, and
 * shows the price with the currency symbol and unit when a price is set.
 */
package br.com.sybefen.bizzapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.pojos.ServicePojo;
import br.com.sybefen.bizzapp.utils.ConverterUtil;

import java.util.List;

public class ServiceTypeAdapter extends RecyclerView.Adapter<ServiceTypeAdapter.ViewHolder> {

    private Context context;
    private List<ServicePojo> items;
    /**
     * Receives every row click, after the selection has already been updated.
     */
    private ServiceTypeClicks serviceTypeClicks;
    /**
     * This is the RadioButton showing the chosen service, shared by all holders.
     */
    private RadioButton selected;
    /**
     * The chosen service, so a recycled holder shows the check of the service it is bound to.
     */
    private ServicePojo selectedService;

    public ServiceTypeAdapter(Context context, List<ServicePojo> items, ServiceTypeClicks serviceTypeClicks) {
        this.context = context;
        this.items = items;
        this.serviceTypeClicks = serviceTypeClicks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_type, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ServicePojo servicePojo = items.get(position);
        holder.serviceType.setText(servicePojo.getDesServico());
        // The comparison is by reference, so only the exact object that was clicked shows as
        // checked, not an equal copy of it.
        holder.checkbox.setChecked(servicePojo == selectedService);
        // Keeps selected pointing at whichever holder now shows the chosen service, so the next
        // click unchecks the RadioButton that is actually on screen.
        if (servicePojo == selectedService) selected = holder.checkbox;

        if (servicePojo.getVlrPreco() != null) {
            String strPrice = ConverterUtil.toString(servicePojo.getVlrPreco(), ConverterUtil.DF_2CASAS);
            // A unit such as "h" becomes " / h" and is appended after the price formatted with
            // DF_2CASAS. Without a unit, nothing is appended.
            String um = servicePojo.getCodUm() != null ? (" / " + servicePojo.getCodUm()) : "";
            holder.serviceValue.setText(context.getString(R.string.price_services, BizzappApplication.getInstance().getCountryCifrao(), strPrice, um));
        } else {
            // Cleared so a recycled holder does not keep the previous service's price.
            holder.serviceValue.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ServiceTypeClicks {
        void onClick(View view, ServicePojo servicePojo);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View container;
        public RadioButton checkbox;
        public TextView serviceType;
        public TextView serviceValue;

        private ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            checkbox = v.findViewById(R.id.checkbox);
            serviceType = v.findViewById(R.id.serviceType);
            serviceValue = v.findViewById(R.id.serviceValue);
            // Only the container registers this listener, which is why onClick tests for it.
            container.setOnClickListener(ViewHolder.this);
        }

        @Override
        public void onClick(View v) {
            // This keeps a single choice across rows. The previously checked RadioButton is
            // unchecked and this one and its service are remembered. A click on an already
            // checked row changes nothing here but still reaches the callback.
            if(v == container && !checkbox.isChecked()) {
                if(null != selected) selected.setChecked(false);
                selected = checkbox;
                selected.setChecked(true);
                selectedService = items.get(getAdapterPosition());
            }

            // Forwards the service at the holder's current adapter position, whether or not the
            // selection changed.
            serviceTypeClicks.onClick(v, items.get(getAdapterPosition()));
        }
    }
}
