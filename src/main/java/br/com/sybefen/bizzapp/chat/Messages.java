package br.com.sybefen.bizzapp.chat;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A chat message as stored in the Realtime Database, also used as a row of the chat list (day
 * separators and upload placeholders). Listeners hear changes of message, bytesTransferred and
 * totalByteCount.
 */
public class Messages implements Comparable<Messages> {

    private String message;
    private String displayName;
    private long createdAt;
    private String uid;
    private String device;
    private String type;
    private boolean read;
    private long bytesTransferred;
    private long totalByteCount;

    private final transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public Messages() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        String old = this.message;
        this.message = message;
        changes.firePropertyChange("message", old, message);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        long old = this.bytesTransferred;
        this.bytesTransferred = bytesTransferred;
        changes.firePropertyChange("bytesTransferred", old, bytesTransferred);
    }

    public long getTotalByteCount() {
        return totalByteCount;
    }

    public void setTotalByteCount(long totalByteCount) {
        long old = this.totalByteCount;
        this.totalByteCount = totalByteCount;
        changes.firePropertyChange("totalByteCount", old, totalByteCount);
    }

    /**
     * Oldest first.
     */
    @Override
    public int compareTo(Messages another) {
        return Long.compare(createdAt, another.createdAt);
    }
}
