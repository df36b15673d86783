package br.com.sybefen.bizzapp.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.adapters.RequestsHeaderAdapter;
import br.com.sybefen.bizzapp.chat.Messages;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unread chat badges. A request's unread messages are those in the user's copy of its chat
 * ("messages_bizzapp/<me>_<seq>_<other>", as ChatActivity writes it) that the professional's app
 * sent and that are not marked read yet.
 */
public class ChatNotificationsUtil {

    private Activity activity;
    /**
     * While false, counts that arrive are no longer shown. Set false before the chat opens, so a
     * late count does not bring back a badge that was just cleared.
     */
    private boolean getNotify = true;
    /**
     * The last count read.
     */
    private int countQtdNotify;

    public ChatNotificationsUtil(Activity activity) {
        this.activity = activity;
    }

    public void setGetNotify(boolean getNotify) {
        this.getNotify = getNotify;
    }

    public void setCountQtdNotify(int countQtdNotify) {
        this.countQtdNotify = countQtdNotify;
    }

    /**
     * Counts the request's unread messages and shows the count on the badge.
     */
    public void processGetNotifications(final TextView badge, final RequestPojo requestPojo) {
        findUnread(requestPojo, new UnreadListener() {
            @Override
            public void onUnread(List<String> keys) {
                if (keepCount(keys, requestPojo)) {
                    showBadge(badge, countQtdNotify);
                }
            }
        });
    }

    /**
     * Counts the request's unread messages into its qtdNotify and redraws the list that shows it.
     */
    public void processNotificationsWithList(final RequestPojo requestPojo, final RequestsHeaderAdapter adapter) {
        findUnread(requestPojo, new UnreadListener() {
            @Override
            public void onUnread(List<String> keys) {
                if (keepCount(keys, requestPojo) && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Clears the badge at once and marks the request's unread messages read.
     */
    public void processUpdateNotifications(TextView badge, RequestPojo requestPojo) {
        showBadge(badge, 0);
        processUpdateNotificationsChat(requestPojo);
    }

    /**
     * Marks the request's unread messages read and zeroes its count.
     */
    public void processUpdateNotificationsChat(RequestPojo requestPojo) {
        if (requestPojo == null) {
            return;
        }
        countQtdNotify = 0;
        requestPojo.setQtdNotify(0);

        final String path = getChatPath(requestPojo);
        findUnread(requestPojo, new UnreadListener() {
            @Override
            public void onUnread(List<String> keys) {
                if (keys.isEmpty()) {
                    return;
                }
                Map<String, Object> update = new HashMap<>();
                for (String key : keys) {
                    update.put(path + "/" + key + "/read", true);
                }
                FirebaseDatabase.getInstance().getReference().updateChildren(update, null);
            }
        });
    }

    /**
     * Keeps a count that arrives while updates are wanted, on this util and on the request.
     */
    private boolean keepCount(List<String> keys, RequestPojo requestPojo) {
        if (!getNotify || ApplicationUtil.isDestroyed(activity)) {
            return false;
        }
        countQtdNotify = keys.size();
        requestPojo.setQtdNotify(countQtdNotify);
        return true;
    }

    private void showBadge(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        badge.setText(String.valueOf(count));
        // The badge layouts start invisible, so a hidden badge keeps its place.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the request's chat once and hands over the keys of its unread messages. Nothing is
     * read without a logged user or a request to read.
     */
    private void findUnread(RequestPojo requestPojo, final UnreadListener listener) {
        final String path = getChatPath(requestPojo);
        if (path == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<String> keys = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Messages message = child.getValue(Messages.class);
                    if (message != null && !message.isRead() && BizzappApplication.BIZZNO_PRO.equals(message.getDevice())) {
                        keys.add(child.getKey());
                    }
                }
                listener.onUnread(keys);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * The same path ChatActivity.initializeChat builds for the user's copy of the chat.
     */
    private String getChatPath(RequestPojo requestPojo) {
        UserPojo user = BizzappApplication.getInstance().getUsuarioLogado();
        if (requestPojo == null || user == null || user.getChvUsuario() == null) {
            return null;
        }
        return BizzappApplication.MESSAGES_BIZZNO + user.getChvUsuario() + "_" + requestPojo.getSeqSolicitacao()
                + "_" + requestPojo.getChvUsuario();
    }

    private interface UnreadListener {
        void onUnread(List<String> keys);
    }
}
