/*
 * Builds the rows and sticky section headers for a list of service requests. getView picks one of
 * three layouts for each item: a "more" row when the item carries a TextView, a finished-service
 * row, or a scheduled-service row. Each layout stores its holder on the view under its own layout
 * id, so a recycled view is reused only when it came from the same layout. getHeaderId splits
 * items into finished and not-finished sections, and getHeaderView titles each header with the
 * item's header text. On a confirmed scheduled row, tapping the chat icon updates the unread badge
 * through the shared ChatNotificationsUtil and opens ChatActivity for that request.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.ChatActivity;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.types.SolicitationStatusTypes;
import br.com.sybefen.bizzapp.utils.ChatNotificationsUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.viewholders.RequestServiceViewHolder;
import br.com.sybefen.bizzapp.viewholders.SectionListViewHolder;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RequestsHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private static final String TAG = RequestsHeaderAdapter.class.getName();

    private Activity activity;
    private List<RequestPojo> listRequests;
    /**
     * Built once from the activity and shared by every chat click listener this adapter installs.
     */
    private ChatNotificationsUtil chatNotificationsUtil;

    public RequestsHeaderAdapter(Activity activity, List<RequestPojo> listRequests) {
        this.activity = activity;
        this.listRequests = listRequests;
        this.chatNotificationsUtil = new ChatNotificationsUtil(activity);
    }

    @Override
    public int getCount() {
        return this.listRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever the list is reordered
        // or items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RequestServiceViewHolder holder;
        final RequestPojo requestPojo = (RequestPojo) getItem(position);

        // A non-null TextView on the item marks it as the "more" row, which is handled by the
        // final else branch.
        if (requestPojo.getTextView() == null) {
            if (requestPojo.isFinished()) {
                // The tag is keyed by layout id. A view recycled from the scheduled or "more"
                // layout has no holder under this key, so it is replaced by a fresh inflation and
                // a holder never points into the wrong layout.
                if (convertView != null && convertView.getTag(R.layout.item_finished_service) != null)
                    holder = (RequestServiceViewHolder) convertView.getTag(R.layout.item_finished_service);
                else {
                    convertView = activity.getLayoutInflater().inflate(R.layout.item_finished_service, null);
                    holder = new RequestServiceViewHolder();
                    holder.setImgPhoto(convertView.findViewById(R.id.imgPhoto));
                    holder.setTxtRating(convertView.findViewById(R.id.txtRating));
                    holder.setTxtProfession(convertView.findViewById(R.id.txtProfession));
                    holder.setTxtProfessionalName(convertView.findViewById(R.id.txtProfessionalName));
                    holder.setTxtDate(convertView.findViewById(R.id.txtDate));
                    holder.setTxtStatus(convertView.findViewById(R.id.txtStatus));
                    holder.setTxtDateInclusion(convertView.findViewById(R.id.txtDateInclusion));
                    convertView.setTag(R.layout.item_finished_service, holder);
                }

                // The photo and texts are set on every bind, not only on inflation, because the
                // holder may come from a row that showed a different request.
                FileUtils.processImageWithGlide(activity, holder.getImgPhoto(), requestPojo.getUrlPhoto(), 300, 400, true);
                holder.getTxtRating().setText(String.valueOf(requestPojo.getRating()));
                holder.getTxtProfession().setText(requestPojo.getDescServicoSolicitado());
                holder.getTxtProfessionalName().setText(requestPojo.getProfessionalName());
                // Finished rows show the status name looked up from the status id, while scheduled
                // rows below use one of two fixed strings.
                holder.getTxtStatus().setText(SolicitationStatusTypes.getValueById(requestPojo.getStatus()));

                // If the schedule date cannot be formatted, the error is logged and the row still
                // renders with an empty date.
                String dataAgendamento = "";
                try {
                    dataAgendamento = ConverterUtil.toString(requestPojo.getDateSchedule(), ConverterUtil.DATA_E_HORA_COMPLETA);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                holder.getTxtDate().setText(dataAgendamento);

                String dataInclusao = "";
                try {
                    dataInclusao = ConverterUtil.toString(requestPojo.getDateSolicitation(), ConverterUtil.DIA_MES_ANO);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                holder.getTxtDateInclusion().setText(dataInclusao);

            } else {
                if (convertView != null && convertView.getTag(R.layout.item_scheduled_service) != null)
                    holder = (RequestServiceViewHolder) convertView.getTag(R.layout.item_scheduled_service);
                else {
                    convertView = activity.getLayoutInflater().inflate(R.layout.item_scheduled_service, null);
                    holder = new RequestServiceViewHolder();
                    holder.setImgPhoto(convertView.findViewById(R.id.imgPhoto));
                    holder.setImgChat(convertView.findViewById(R.id.imgChat));
                    holder.setTxtQtdNotification(convertView.findViewById(R.id.txtQtdNotification));
                    holder.setTxtRating(convertView.findViewById(R.id.txtRating));
                    holder.setTxtProfession(convertView.findViewById(R.id.txtProfession));
                    holder.setTxtProfessionalName(convertView.findViewById(R.id.txtProfessionalName));
                    holder.setTxtDataHoraAgendamento(convertView.findViewById(R.id.txtDataHoraAgendamento));
                    holder.setTxtStatus(convertView.findViewById(R.id.txtStatus));
                    holder.setTxtDateInclusion(convertView.findViewById(R.id.txtDateInclusion));
                    convertView.setTag(R.layout.item_scheduled_service, holder);
                }

                FileUtils.processImageWithGlide(activity, holder.getImgPhoto(), requestPojo.getUrlPhoto(), 300, 400, true);
                holder.getTxtRating().setText(String.valueOf(requestPojo.getRating()));
                holder.getTxtProfession().setText(requestPojo.getDescServicoSolicitado());
                holder.getTxtProfessionalName().setText(requestPojo.getProfessionalName());

                // Here a null inclusion date is checked before converting, whereas finished rows
                // wrap the same conversion in a try block.
                if (requestPojo.getDateSolicitation() != null)
                    holder.getTxtDateInclusion().setText(ConverterUtil.toString(requestPojo.getDateSolicitation(), ConverterUtil.DIA_MES_ANO));
                else
                    holder.getTxtDateInclusion().setText("");

                String dataAgendamento = "";
                try {
                    dataAgendamento = ConverterUtil.toString(requestPojo.getDateSchedule(), ConverterUtil.DATA_E_HORA_COMPLETA);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                holder.getTxtDataHoraAgendamento().setText(dataAgendamento);


                // Only the INCLUDED status counts as waiting for confirmation. Every other status
                // is shown as a confirmed schedule with an active chat icon.
                if (requestPojo.getStatus().equals(SolicitationStatusTypes.INCLUDED.getId())) {
                    holder.getTxtStatus().setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.getTxtStatus().setText(activity.getString(R.string.waiting_confirmation));
                    holder.getImgChat().setImageResource(R.drawable.ic_chat);
                    // The background, click listener and badge are cleared because a recycled row
                    // may still carry the confirmed-state background, a listener that opens the
                    // chat and an unread count.
                    holder.getImgChat().setBackground(null);
                    holder.getImgChat().setOnClickListener(null);
                    holder.getTxtQtdNotification().setVisibility(View.INVISIBLE);
                } else {
                    holder.getTxtStatus().setTextColor(activity.getResources().getColor(R.color.colorGreen));
                    holder.getTxtStatus().setText(activity.getString(R.string.schedule_confirmed));
                    holder.getImgChat().setImageResource(R.drawable.ic_chat_on);
                    holder.getImgChat().setBackground(activity.getResources().getDrawable(R.drawable.ibtn_effect_click));

                    // The badge is captured as a final local so the click listener below updates
                    // this row's badge.
                    final TextView txtQtdNotification = holder.getTxtQtdNotification();
                    
                    if (!txtQtdNotification.getText().toString().equals(requestPojo.getQtdNotify())) {
                        txtQtdNotification.setText(String.valueOf(requestPojo.getQtdNotify()));

                        // A positive count makes a hidden badge visible, and a count of zero or
                        // less hides it. For example, a count of 3 on an invisible badge shows
                        // "3", and a later bind with 0 hides it again.
                        boolean posted = txtQtdNotification.getVisibility() == View.VISIBLE;
                        if (!posted && requestPojo.getQtdNotify() > 0)
                            txtQtdNotification.setVisibility(View.VISIBLE);
                        else if (requestPojo.getQtdNotify() <= 0)
                            txtQtdNotification.setVisibility(View.INVISIBLE);
                    }

                    // The listener is reattached on every bind so it captures this request and
                    // this row's badge rather than those of a row bound earlier to the same view.
                    holder.getImgChat().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Steps run in this order: the notification flag is turned off, the
                            // badge is updated for this request, the global chat flag is raised,
                            // and then the chat opens. The request travels as the "parametro"
                            // extra, which requires RequestPojo to be Serializable or Parcelable.
                            chatNotificationsUtil.setGetNotify(false);
                            chatNotificationsUtil.processUpdateNotifications(txtQtdNotification, requestPojo);
                            BizzappApplication.isShowingChat = true;
                            Intent intent = new Intent(activity, ChatActivity.class);
                            intent.putExtra("parametro", requestPojo);
                            activity.startActivity(intent);
                        }
                    });
                }
            }
        } else {
            // The "more" row only wires its text view, and nothing is bound per item.
            if (convertView != null && convertView.getTag(R.layout.btn_more) != null)
                holder = (RequestServiceViewHolder) convertView.getTag(R.layout.btn_more);
            else {
                convertView = activity.getLayoutInflater().inflate(R.layout.btn_more, null);
                holder = new RequestServiceViewHolder();
                holder.setTxtMore(convertView.findViewById(R.id.more));
                convertView.setTag(R.layout.btn_more, holder);
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionListViewHolder holder;
        // Every header uses the same layout, so the plain untagged slot is enough to hold its
        // holder.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.section_list_header, null);
            holder = new SectionListViewHolder();

            holder.setTxtTitle(convertView.findViewById(R.id.txtTitle));

            convertView.setTag(holder);
        } else
            holder = (SectionListViewHolder) convertView.getTag();

        holder.getTxtTitle().setText(getSectionText(position));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        RequestPojo requestPojo = (RequestPojo) getItem(position);
        // Adjacent items with the same id share one sticky header. The list therefore needs
        // pending items grouped together and finished items grouped together, or a section's
        // header will repeat.
        return requestPojo.isFinished() ? 1L : 0L;
    }

    private String getSectionText(int position) {
        RequestPojo requestPojo = (RequestPojo) getItem(position);
        // The title comes from the item itself, so items in the same section should carry the same
        // header text.
        return requestPojo.getHeaderItemList();
    }
}
