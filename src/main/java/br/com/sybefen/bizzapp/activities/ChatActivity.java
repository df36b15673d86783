/*
 * Shows one request's chat between the logged-in user and a professional, using Firebase Realtime
 * Database for messages, Firebase Storage for media and a local DAO cache for history. On start,
 * cached messages are shown first, then a child listener on the user's own message path streams
 * newer ones. Swipe-to-refresh pages older messages from the cache, then from Firebase. Sending
 * writes one message map under two mirrored paths, then posts a push notification through
 * GeneralRestful with request id 0. Image, video and audio files are uploaded first, and their
 * download URL is then sent as a message of that type. Every path shares lstMessages, which is
 * rebuilt with day-header entries after each change.
 */
package br.com.sybefen.bizzapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.MessageAdapter;
import br.com.sybefen.bizzapp.chat.Messages;
import br.com.sybefen.bizzapp.dao.GenericDAO;
import br.com.sybefen.bizzapp.helpers.LogHelper;
import br.com.sybefen.bizzapp.pojos.RequestPojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.utils.ChatNotificationsUtil;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.FileUtils;
import br.com.sybefen.bizzapp.utils.ImagePickerUtil;
import br.com.sybefen.bizzapp.utils.videocompressor.VideoCompress;

import com.android.volley.Request;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements CallbackRestful {
	private ImageButton ibtnBack;
	private ImageButton ibtnSend;
	private TextView txtProfessionalName;
	private EditText edtChatMsg;
	private GeneralRestful generalRestful;
	private SwipeRefreshLayout layoutRefreshMsgs;
	private RecyclerView listMsgs;
	/**
	 * Page size for both the local cache query and the Firebase queries.
	 */
	private static final int TOTAL_ITEMS_TO_LOAD = 30;
	/**
	 * Insertion index used while paging older messages. Each refresh sets it to 1, and each
	 * inserted older message advances it. Every live message passed to processMessages also
	 * increments it.
	 */
	private int itemPos = 0;

	private String mCurrentUserId;
	/**
	 * Together with mPrevKey, set to the key of the live message processed when itemPos reaches 1.
	 * The paging listener does not insert a child whose key equals mPrevKey.
	 */
	private String mLastKey = "";
	private String mPrevKey = "";
	private DatabaseReference mRootRef;
	private RequestPojo requestPojo;
	private UserPojo userLogged;
	private String mCurrentType;
	/**
	 * initializeChat appends ids to both prefixes to build two mirrored paths. For example, user
	 * u1, request 5 and professional p2 give messages_bizzapp/u1_5_p2 and
	 * messages_bizzapp_pro/p2_5_u1.
	 */
	private String chat_user_ref_bizzno = "messages_bizzapp/";
	private String chat_user_ref_bizzno_pro = "messages_bizzapp_pro/";
	private LogHelper logHelper;
	private List<Messages> lstMessages = new ArrayList<>();
	private LinearLayoutManager mLinearLayoutManager;
	private Query messageQueryFirst = null;
	private ChildEventListener childEventListenerFirst = null;
	/**
	 * While true, the live listener drops its next added child. That child is the newest cached
	 * message, which startAt includes and which is already on screen. It is cleared when the cache
	 * is empty and on every send.
	 */
	private Boolean firstFindMessage = true;
	/**
	 * Set when a live message of type "enviando" arrives, so that the next change event on the
	 * listener is processed instead of ignored.
	 */
	private Boolean changeMessage = false;
	/**
	 * mPrevKeySend holds the key of the live child being handled and mLastKeySend the key last
	 * stored. Equal keys mean the same child again, and it is skipped.
	 */
	private String mLastKeySend = "";
	private String mPrevKeySend = "";
	private FirebaseStorage mStorage;
	private StorageReference mStorageRef;
	/**
	 * Renamed with the current milliseconds on each media-button click, so onActivityResult can
	 * find the photo taken under that name.
	 */
	private String imageName = "image_";
	private GenericDAO dao = BizzappApplication.getInstance().getGenericDAO();

	/**
	 * Both request codes equal 1 without clashing, because activity results and permission results
	 * arrive through separate callbacks.
	 */
	private static final int GALLERY_PICK = 1;
	private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;
	/**
	 * Decides whether a plain click on the audio button stops and sends a recording or only shows
	 * a hint.
	 */
	private boolean recordingAudio = false;

	private MediaRecorder mediaRecorder = null;
	private String fileName = "";
	private String audioPath = "";
	private ImageButton iBtnAddAudio;
	private ImageButton iBtnAddImgVideo;
	private ImageView imgMic;
	private ImageView imgPhoto;
	private String bucketSolicitation;
	/**
	 * Body of the push notification that getParameters reads. A success or error callback for
	 * request 0 sets it back to null.
	 */
	private String messageSended;
	private ChatNotificationsUtil chatNotificationsUtil;

	private MessageAdapter messageAdapter;

	/**
	 * Shared by video compression output and audio recording. Each start overwrites it, so a
	 * compression keeps its own copy for the upload that follows it.
	 */
	String destPath;
	/**
	 * Input file of the current video compression, taken from the resolved real path.
	 */
	String sourcePath;

	/**
	 * Order matters. Views are found before listeners attach. setLabels loads requestPojo before
	 * initializeChat reads it. The adapter and paths exist before loadMessages fills the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		logHelper = new LogHelper(ChatActivity.class, this);
		generalRestful = new GeneralRestful(this, this);
		findViewsByIds();
		addListeners();
		setLabels();
		initializeChat();
		loadMessages();
		chatNotificationsUtil = new ChatNotificationsUtil(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		processUpdateNotifications();
	}

	private void processUpdateNotifications() {
		// Turns notification fetching off before updating the chat notifications for this request.
		chatNotificationsUtil.setGetNotify(false);
		chatNotificationsUtil.processUpdateNotificationsChat(requestPojo);
	}

	private void findViewsByIds() {
		imgMic = findViewById(R.id.imgMic);
		ibtnBack = findViewById(R.id.ibtnBack);
		ibtnSend = findViewById(R.id.ibtnSend);
		iBtnAddAudio = findViewById(R.id.iBtnAddAudio);
		iBtnAddImgVideo = findViewById(R.id.iBtnAddImgVideo);
		imgPhoto = findViewById(R.id.imgPhoto);
		txtProfessionalName = findViewById(R.id.txtProfessionalName);
		edtChatMsg = findViewById(R.id.edtChatMsg);
		layoutRefreshMsgs = findViewById(R.id.layoutRefreshMsgs);
		listMsgs = findViewById(R.id.listMsgs);
	}

	private void addListeners() {
		ibtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ibtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets the type, because a finished upload leaves mCurrentType at image, video
				// or audio.
				mCurrentType = "text";
				sendMessage();
			}
		});

		// A long press starts recording. A plain click while recording stops it and sends the
		// file, unless the recording failed. Otherwise it only shows a hint.
		iBtnAddAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordingAudio) {
					if (stopAudioRecording()) {
						Uri audioUri = Uri.parse(audioPath);
						addAudioImageVideo(audioUri, "audio");
					}
				} else {
					Toast.makeText(ChatActivity.this, getString(R.string.btn_audio_pressed), Toast.LENGTH_SHORT).show();
				}
			}
		});

		iBtnAddAudio.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

					startAudioRecording();
				} else {
					requestAudioRecordPermission();
				}
				// Consumed, so lifting the finger is no click that would stop the recording.
				return true;
			}
		});

		// Opens a chooser whose main intent picks a video or image from local storage. The
		// camera-photo and video-capture intents are offered as extra choices. All results come
		// back under GALLERY_PICK.
		iBtnAddImgVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraIntent;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					imageName = "image_" + new Date().getTime();
					cameraIntent = ImagePickerUtil.getPickImageIntent(ChatActivity.this, imageName);
				} else {
					cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				}
				// Camera.
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

				Intent pickFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
				pickFromGallery.setType("video/* ,image/*");
				pickFromGallery.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_an_action));
				pickFromGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				Intent[] intentArray = {cameraIntent, takeVideoIntent};
				chooserIntent.putExtra(Intent.EXTRA_INTENT, pickFromGallery);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_an_action));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				startActivityForResult(chooserIntent, GALLERY_PICK);
			}
		});

		edtChatMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Sends on Enter when the text is not empty, or on the IME Done action in any
				// case; sendMessage itself ignores empty text. Returning false leaves the default
				// editor handling in place.
				if((!edtChatMsg.getText().toString().equals("") &&(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
					mCurrentType = "text";
					sendMessage();
				}
				return false;
			}
		});



		layoutRefreshMsgs.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Restarts insertion at index 1, so older messages go after the first entry before
				// the list is re-sorted.
				itemPos = 1;
				loadMoreMessages();

				// Turns the spinner off after six seconds, even when no older message arrives to
				// do it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						layoutRefreshMsgs.setRefreshing(false);
					}
				}, 6000);

			}
		});
	}

	private void setLabels() {
		// Takes the request from the "parametro" extra. Its photo is loaded at 300 by 400 and the
		// professional's name is shown.
		requestPojo = (RequestPojo) getIntent().getSerializableExtra("parametro");

		if (requestPojo != null) {
			FileUtils.processImageWithGlide(this, imgPhoto, requestPojo.getUrlPhoto(), 300, 400, true);
			txtProfessionalName.setText(requestPojo.getProfessionalName());
		}
		mCurrentType = "text";
	}

	private void initializeChat() {
		// Requires requestPojo and a logged-in user. The request sequence names the storage bucket
		// and is part of both message paths.
		bucketSolicitation = requestPojo.getSeqSolicitacao().toString();
		mRootRef = FirebaseDatabase.getInstance().getReference();
		mStorage = FirebaseStorage.getInstance();
		userLogged = BizzappApplication.getInstance().getUsuarioLogado();
		mCurrentUserId = userLogged.getChvUsuario();
		chat_user_ref_bizzno += userLogged.getChvUsuario() + "_" + requestPojo.getSeqSolicitacao() + "_" + requestPojo.getChvUsuario();
		chat_user_ref_bizzno_pro += requestPojo.getChvUsuario() + "_" + requestPojo.getSeqSolicitacao() + "_" + userLogged.getChvUsuario();
		messageAdapter = new MessageAdapter(lstMessages, ChatActivity.this);
		mLinearLayoutManager = new LinearLayoutManager(this);
		listMsgs.setLayoutManager(mLinearLayoutManager);
		listMsgs.setAdapter(messageAdapter);
	}

	/**
	 * Reads up to 30 cached messages, newest first, and puts them on screen oldest first. It then
	 * attaches the live listener, which is kept in a field so onDestroy can remove it.
	 */
	private void loadMessages() {
		DatabaseReference messageRef = mRootRef.child(chat_user_ref_bizzno);
		int limit = TOTAL_ITEMS_TO_LOAD;
		List<Messages> cachedMessages = dao.findMessagesLocalDB(mCurrentUserId, TOTAL_ITEMS_TO_LOAD, null, requestPojo.getSeqSolicitacao());

		Long createdAt = null;
		if (!cachedMessages.isEmpty()) {
			// The local list comes newest first. The query starts at the newest cached message,
			// which is the first child and is skipped, e.g. newest 1000 -> startAt(1000).
			createdAt = cachedMessages.get(0).getCreatedAt();
			// With a small cache the Firebase page shrinks to fill the gap. For example, 4 cached
			// messages give limitToLast(26). With 10 or more, the limit stays at 30.
			if (cachedMessages.size() < 10) {
				limit = TOTAL_ITEMS_TO_LOAD - cachedMessages.size();
			}
		} else {
			firstFindMessage = false;
		}

		messageQueryFirst = messageRef.limitToLast(limit);

		if (createdAt != null) {
			messageQueryFirst = messageQueryFirst.orderByChild("createdAt").startAt(createdAt);
			Collections.reverse(cachedMessages);
			for (Messages mes: cachedMessages) {
				configureMessages(mes);
			}
		}
		childEventListenerFirst = addListenerChildMessagesFirst();
		messageQueryFirst.addChildEventListener(childEventListenerFirst);
	}

	/**
	 * Media messages are matched from the end of the list by message text, which is the download
	 * URL. The echoed Firebase copy then replaces the local upload placeholder instead of adding a
	 * duplicate. Text messages are always appended. Afterwards, day headers are rebuilt and the
	 * view scrolls to the newest entry.
	 */
	private void configureMessages(Messages messages) {
		int index = -1;
		if (messages.getType().equals("image") || messages.getType().equals("video") || messages.getType().equals("audio")) {
			for (int i = lstMessages.size() - 1; i > -1; --i) {
				if (messages.getMessage().equals(lstMessages.get(i).getMessage())) {
					index = i;
					break;
				}
			}
		}
		if (index > -1) {
			lstMessages.set(index, messages);
		} else {
			lstMessages.add(messages);
		}

		changeListToAddTimes();
		messageAdapter.notifyDataSetChanged();
		listMsgs.scrollToPosition(lstMessages.size() - 1);
		layoutRefreshMsgs.setRefreshing(false);
	}

	/**
	 * Each flag guards a single event. The first added child is skipped while firstFindMessage
	 * holds, and a changed child is processed only right after an "enviando" message. Either flag
	 * is cleared after its event.
	 */
	private ChildEventListener addListenerChildMessagesFirst() {
		return new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String s) {
				if (!firstFindMessage) {
					processMessages(dataSnapshot);
				}
				firstFindMessage = false;
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {
				if (changeMessage) {
					processMessages(dataSnapshot);
				}
				changeMessage = false;
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		};
	}

	/**
	 * Stores the live message in the local cache and shows it. Messages of type "enviando" are
	 * neither stored nor shown; they only arm changeMessage for the next change. Any exception,
	 * including one from a message without a type, is logged and the message is dropped.
	 */
	private void processMessages(DataSnapshot dataSnapshot) {
		String messageKey = dataSnapshot.getKey();
		itemPos++;
		mPrevKeySend = messageKey;

		if (itemPos == 1) {
			mLastKey = messageKey;
			mPrevKey = messageKey;
		}

		if (!mPrevKeySend.equals(mLastKeySend)) {
			try {
				Messages message = dataSnapshot.getValue(Messages.class);

				if (message.getType().equals("enviando")) {
					changeMessage = true;
					return;
				}

				dao.insertMessageLocaDB(message, mCurrentUserId, requestPojo.getSeqSolicitacao());
				configureMessages(message);

				mLastKeySend = messageKey;
			} catch (Exception e) {
				logHelper.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Rebuilds the list with a "message_day" header before the first message of each day,
	 * formatted with DIA_MES_ANO. Old headers are skipped first, and the loop works on a copy.
	 * Days are compared only with the previous message, so the list must already be in time order.
	 * For example, messages on days A, A, B become hA, A, A, hB, B.
	 */
	private void changeListToAddTimes() {
		String lastDay = "";
		List<Messages> list = new ArrayList<>();
		for (Messages mes: new ArrayList<>(lstMessages)) {
			if (mes.getDevice().equals("message_day")) {
				continue;
			}
			String currentDay = ConverterUtil.toString(new Date(mes.getCreatedAt()), ConverterUtil.DIA_MES_ANO);
			if (!lastDay.equals(currentDay)) {
				Messages messageDay = new Messages();
				messageDay.setDevice("message_day");
				messageDay.setMessage(currentDay);
				list.add(messageDay);
				lastDay = currentDay;
			}
			list.add(mes);
		}
		lstMessages.clear();
		lstMessages.addAll(list);
	}

	/**
	 * Pages older messages. Cached ones come first; for example, 7 cached give a Firebase limit of
	 * 23, and createdAt is recomputed from the new oldest entry. When the list is empty, createdAt
	 * stays 0, so endAt(0) is queried with the full limit.
	 */
	private void loadMoreMessages() {
		Integer limit = TOTAL_ITEMS_TO_LOAD;
		Long createdAt = 0L;
		if (!lstMessages.isEmpty()) {
			createdAt = getCreatedAtWithList();
			List<Messages> cachedMessages = dao.findMessagesLocalDB(mCurrentUserId, TOTAL_ITEMS_TO_LOAD, createdAt, requestPojo.getSeqSolicitacao());
			if (!cachedMessages.isEmpty()) {
				Collections.reverse(cachedMessages);
				for (Messages mes: cachedMessages) {
					configureMessages(mes);
				}

				// Exactly 10 cached older messages, or a full page of them, ends this page without a
				// Firebase query.
				if (cachedMessages.size() == 10 || cachedMessages.size() == TOTAL_ITEMS_TO_LOAD) {
					changeListToAddTimesSwipeRefresh();
					return;
				} else {
					limit -= cachedMessages.size();
					createdAt = getCreatedAtWithList();
				}
			}
		}
		DatabaseReference messageRef = mRootRef.child(chat_user_ref_bizzno);

		// The query is ordered by createdAt and ends at the oldest shown time minus 1, so already
		// shown messages fall outside it.
		messageRef.orderByChild("createdAt").endAt(createdAt).limitToLast(limit).addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String s) {
				try {
					Messages message = dataSnapshot.getValue(Messages.class);
					String messageKey = dataSnapshot.getKey();

					if(!mPrevKey.equals(messageKey)){
						// Inserts the older message at the current index and advances that index
						// for the next one.
						lstMessages.add(itemPos++, message);
					} else {
						mPrevKey = mLastKey;
					}

					if (itemPos == 2) {
						mLastKey = messageKey;
					}

					changeListToAddTimesSwipeRefresh();
					messageAdapter.notifyDataSetChanged();
					layoutRefreshMsgs.setRefreshing(false);
					// Keeps the view about ten entries from the top instead of jumping to the
					// newest message.
					mLinearLayoutManager.scrollToPositionWithOffset(10, 0);
					// Each older message from Firebase is also cached, so the next refresh can
					// serve it locally.
					dao.insertMessageLocaDB(message, mCurrentUserId, requestPojo.getSeqSolicitacao());
				} catch (Exception e) {
					logHelper.error(e.getMessage(), e);
				}

			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Re-sorts and rebuilds headers first, then takes the first entry with a non-zero createdAt,
	 * minus 1. For example, an oldest message at 5000 gives 4999, which endAt then excludes.
	 * Returns null when no entry has a time.
	 */
	private Long getCreatedAtWithList() {
		Long createdAt = null;

		changeListToAddTimesSwipeRefresh();
		for (Messages mes: lstMessages) {
			if (mes.getCreatedAt() != 0) {
				createdAt = mes.getCreatedAt() - 1;
				break;
			}
		}
		return createdAt;
	}

	/**
	 * Paging inserts out of order, so this strips the headers, sorts by the natural order of
	 * Messages and rebuilds the headers.
	 */
	private void changeListToAddTimesSwipeRefresh() {
		List<Messages> messagesDay = new ArrayList<>();

		for (Messages message: new ArrayList<>(lstMessages)) {
			if (message.getDevice().equals("message_day")) {
				messagesDay.add(message);
			}
		}

		lstMessages.removeAll(messagesDay);
		Collections.sort(lstMessages);
		changeListToAddTimes();
	}

	private void sendMessage() {
		// Cleared so the live listener processes the echo of this message.
		firstFindMessage = false;
		// Media uploads put the download URL into the text field before calling, so the field
		// carries either text or a URL.
		String message = edtChatMsg.getText().toString();

		if (!StringUtils.isEmpty(message)) {
			String message_sender_ref_bizzno = chat_user_ref_bizzno;
			// Each mirrored path gets its own push key. One updateChildren call then writes both
			// locations as a single atomic multi-path update.
			String message_push_id = mRootRef.child(message_sender_ref_bizzno).push().getKey();
			String message_sender_ref_bizzno_pro = chat_user_ref_bizzno_pro;
			String message_push_id_pro = mRootRef.child(message_sender_ref_bizzno_pro).push().getKey();

			Map<String, Object> messageMap = new HashMap<>();
			messageMap.put("message", message);
			messageMap.put("displayName", userLogged.getDesNome());
			// Firebase fills the server time on write, so both copies share the same createdAt.
			messageMap.put("createdAt", ServerValue.TIMESTAMP);
			messageMap.put("uid", userLogged.getChvUsuario());
			messageMap.put("device", "bizzapp");
			messageMap.put("type", mCurrentType);
			messageMap.put("read", false);

			Map<String, Object> messageUserMap = new HashMap<>();
			messageUserMap.put(message_sender_ref_bizzno + "/" + message_push_id, messageMap);
			messageUserMap.put(message_sender_ref_bizzno_pro + "/" + message_push_id_pro, messageMap);

			// The field is cleared before the write completes, because the text is already
			// captured in messageMap.
			edtChatMsg.setText("");

			mRootRef.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					if(databaseError != null){

						Log.d("CHAT_LOG", databaseError.getMessage());

					} else {

						// Media messages get a localized label as notification text, while text
						// messages are sent as typed. The POST uses id 0, and getParameters builds
						// its body.
						if (mCurrentType.equals("audio")) {
							messageSended = getString(R.string.audio);
						} else if (mCurrentType.equals("image")) {
							messageSended = getString(R.string.image);
						} else if (mCurrentType.equals("video")) {
							messageSended = getString(R.string.video);
						} else {
							messageSended = message;
						}

						generalRestful.execute(Request.Method.POST, "chat-notif-ios/send-chat-notif", 0);

					}

				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with a data URI takes its MIME type from the content resolver. Without one, the
		// capture is found by imageName and treated as an image. Below Jelly Bean with no data,
		// uri stays null and an error is shown.
		if (requestCode == GALLERY_PICK && resultCode == RESULT_OK) {
			Uri uri = null;
			String type = "";
			if (data != null && data.getData() != null) {
				uri = data.getData();
				type = getContentResolver().getType(uri);
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				uri = ImagePickerUtil.getImageUri(this, resultCode, data, imageName);
				type = "image";
			}

			addAudioImageVideo(uri, type);
		}
	}

	/**
	 * Adds a placeholder message with the local time at once, so the upload is visible in the
	 * list. The file then goes to scheduling_gallery/<request>/chat under a name prefixed by its
	 * type and suffixed with milliseconds. A null type is treated as an image.
	 */
	private void addAudioImageVideo(Uri selectedUri, String type) {
		if (selectedUri != null) {
			mStorageRef = mStorage.getReference("scheduling_gallery/" + bucketSolicitation + "/chat");
			Messages msg = new Messages();
			msg.setDevice("bizzapp");
			msg.setCreatedAt(System.currentTimeMillis());
			if (type == null) {
				msg.setType("image");
			} else if (type.contains("image")) {
				msg.setType("image");
			} else if (type.contains("video")) {
				msg.setType("video");
			}else if (type.contains("audio")) {
				msg.setType("audio");
			}

			UploadTask uploadTask;
			if(msg.getType().equals("image")){
				lstMessages.add(msg);
				messageAdapter.notifyDataSetChanged();
				listMsgs.scrollToPosition(lstMessages.size() - 1);
				StorageReference photoRef = mStorageRef.child("image_"+ new Date().getTime());
				uploadTask = beforeSaving(selectedUri, photoRef);
				addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_image));
			}else if(msg.getType().equals("video")){
				// Resolves a file path for compression. When the URI has none, the text after ':'
				// in its last segment is used as an id under the external video URI. For example,
				// "video:42" becomes the external video URI followed by "/42".
				String realPath = getFilePathFromContentUri(selectedUri);
				if(realPath == null){
					Uri videoContentUri = MediaStore.Video.Media.getContentUri("external");
					String id = selectedUri.getLastPathSegment();
					if(id !=null){
						id = id.substring(id.indexOf(':')+1);
						realPath = getFilePathFromContentUri(Uri.parse(videoContentUri.toString()+"/"+id));
					}
				}
				lstMessages.add(msg);
				messageAdapter.notifyDataSetChanged();
				listMsgs.scrollToPosition(lstMessages.size() - 1);
				// Compression runs only from API 18. Its output goes to VID_<millis>.mp4 in the
				// public Movies directory.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					final StorageReference photoRef = mStorageRef.child("video_"+ new Date().getTime());
					destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()
							+ File.separator
							+ "VID_"+ new Date().getTime() + ".mp4" ;
					// With no file path there is nothing to compress, so the original URI is
					// uploaded.
					if(realPath == null){
						logHelper.info("VIDEO SEM COMPRESSAO - PROVAVELMENTE RECENTES - CHAT");
						uploadTask = photoRef.putFile(selectedUri);
						addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_video));
					}else{
						sourcePath = realPath;
						final String compressedPath = destPath;
						VideoCompress.compressVideoLow(sourcePath, destPath, new VideoCompress.CompressListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess() {
								logHelper.info("VIDEO COM COMPRESSAO - CHAT");
								UploadTask uploadTask = photoRef.putFile(Uri.fromFile(new File(compressedPath)));
								addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_video));
							}

							@Override
							public void onFail() {
								// A failed compression falls back to uploading the original URI,
								// so the message is still sent.
								logHelper.info("VIDEO SEM COMPRESSAO - FALHA NA COMPRESSAO - CHAT");
								UploadTask uploadTask = photoRef.putFile(selectedUri);
								addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_video));
							}

							@Override
							public void onProgress(float percent) {
							}
						});

					}

				} else {
					StorageReference photoRef = mStorageRef.child("video_"+ new Date().getTime());
					logHelper.info("VIDEO SEM COMPRESSAO - API MENOR QUE 18 - CHAT");
					uploadTask = photoRef.putFile(selectedUri);
					addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_video));
				}


			} else if (msg.getType().equals("audio")){
				StorageReference photoRef = mStorageRef.child("audio_" + new Date().getTime());
				lstMessages.add(msg);
				messageAdapter.notifyDataSetChanged();
				listMsgs.scrollToPosition(lstMessages.size() - 1);
				// The audio URI was parsed from a plain file path, so its encoded path gives back
				// that file for upload.
				uploadTask = photoRef.putFile(Uri.fromFile(new File(selectedUri.getEncodedPath())));
				addListenersFirebase(uploadTask,photoRef,msg,getString(R.string.error_message_proccess_audio));
			}
		} else {
			notifyError(getString(R.string.error_message_proccess_file));
		}
	}
	/**
	 * Reads the MediaStore DATA column of the first row. Returns null when there is no row, and
	 * the URI's encoded path when the query returns no cursor.
	 */
	private String getFilePathFromContentUri(Uri selectedVideoUri) {
		String filePath;
		String[] filePathColumn = {MediaStore.Video.Media.DATA};

		Cursor cursor = getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			} else {
				filePath = null;
			}
			cursor.close();
		} else {
			filePath = selectedVideoUri.getEncodedPath();
		}
		return filePath;
	}
	/**
	 * Compresses the image and starts its upload. On IOException it shows an error and returns
	 * null, which addListenersFirebase then reports with its own message.
	 */
	private UploadTask beforeSaving(Uri imageUri, StorageReference photoRef) {
		UploadTask uploadTask = null;
		try {
			uploadTask = photoRef.putFile(FileUtils.compressImage(this.getApplicationContext(), imageUri));
		} catch (IOException e) {
			notifyError(getString(R.string.error_message_proccess_image));
		}
		return uploadTask;
	}
	/**
	 * Progress bytes are written into the placeholder msg. A failed upload is rethrown so the
	 * chain ends in the failure listener. On success, the download URL goes into both the text
	 * field and msg, and is sent with the message's type. Because msg now carries the URL, its
	 * Firebase echo replaces the placeholder in configureMessages.
	 */
	private void addListenersFirebase(UploadTask uploadTask,final StorageReference photoRef, final Messages msg,final String errorMsg) {
		try{
			if(uploadTask != null){
				uploadTask
						.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
								msg.setBytesTransferred(taskSnapshot.getBytesTransferred());
								msg.setTotalByteCount(taskSnapshot.getTotalByteCount());
							}
						})
						.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
							@Override
							public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
								if (!task.isSuccessful()) {
									throw task.getException();
								}
								return photoRef.getDownloadUrl();
							}
						}).addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
							public void onSuccess(@NonNull Uri downloadUri) {
								final String downloadUrl = downloadUri.toString();
								edtChatMsg.setText(downloadUrl);
								msg.setMessage(downloadUrl);
								mCurrentType = msg.getType();
								sendMessage();
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception exception) {
								notifyError(errorMsg);
							}
						});
			}else{
				notifyError(errorMsg);
			}
		}catch (Exception e){
			notifyError(errorMsg);
		}
	}
	private void notifyError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	/**
	 * Removes the live listener added in loadMessages and resets the two application-wide chat
	 * flags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageQueryFirst.removeEventListener(childEventListenerFirst);
		BizzappApplication.isShowingChat = false;
		BizzappApplication.notifChat = true;
	}
	// ######################################### Audio ########################################## //
	private void requestAudioRecordPermission() {
		// The answer arrives in onRequestPermissionsResult; recording starts only on a later long
		// press.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Checks the current permission state rather than grantResults, and explains why recording
		// needs the permission when it is not granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, getString(R.string.record_explanation), Toast.LENGTH_SHORT).show();
		}
	}
	private void startAudioRecording() {
		// The flag is set before recording starts, so the next click goes to stopAudioRecording
		// even if prepare or start fails.
		recordingAudio = true;
		edtChatMsg.setText(getString(R.string.audio_rec));
		imgMic.setColorFilter(getResources().getColor(R.color.colorGreen), PorterDuff.Mode.SRC_IN);
		iBtnAddImgVideo.setVisibility(View.GONE);
		imgMic.setVisibility(View.VISIBLE);
		// Saved as audio_<millis>.mp4 in the public Movies directory. audioPath is kept for the
		// upload after stopping.
		fileName = "audio_" + Calendar.getInstance().getTimeInMillis() + ".mp4";
		destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
		audioPath = destPath
				+ File.separator
				+ fileName;
		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires this order: source, then output format, then output file and
		// encoder, then prepare and start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(audioPath);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			// A failure here is only logged; the following stop then throws, and that recording is
			// reported as failed.
			Log.e("AudioRecord", "prepare() failed");
		}
	}
	/**
	 * Returns false when the recording failed, so there is nothing to send.
	 */
	private boolean stopAudioRecording() {
		// Restores the normal input UI before stopping, whatever the outcome.
		recordingAudio = false;
		edtChatMsg.setText("");
		imgMic.setVisibility(View.GONE);
		iBtnAddImgVideo.setVisibility(View.VISIBLE);

		boolean recorded = true;
		try {
			// stop throws when no valid audio was captured, which marks the recording as not
			// usable.
			mediaRecorder.stop();
		} catch (Exception e) {
			recorded = false;
			Toast.makeText(this,getString(R.string.audio_rec_fail),Toast.LENGTH_LONG).show();
		}
		// The recorder is released and dropped in every case, so each recording starts with a new
		// instance.
		mediaRecorder.release();
		mediaRecorder = null;
		return recorded;
	}
	// ######################################### REST API ######################################## //
	@Override
	public void onSucess(Object object, Integer... integers) {

		// Id 0 is the chat notification POST. Its text is cleared once the server answers.
		if (integers[0] == 0) {
			messageSended = null;
		}
	}

	@Override
	public void onError(RestResultPojo restResultPojo, Integer... integers) {

		// A failed notification also clears the text; the chat message itself is already stored in
		// Firebase.
		if (integers[0] == 0) {
			messageSended = null;
		}
	}

	@Override
	public JSONObject getParameters(Integer... integers) throws JSONException {
		// For the notification, the body names the professional as the recipient, with the
		// sender's name and the message text. Any other id gets no body.
		if (integers[0] == 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("chvUsuario", requestPojo.getChvUsuario());
			jsonObject.put("userSenderName", userLogged.getDesNome());
			jsonObject.put("message", messageSended);
			return jsonObject;
		}
		return null;
	}

	@Override
	public Object json2Object(Object object, Integer... integers) {
		// The notification response is not mapped to an object.
		return null;
	}

	@Override
	public void isOffline() {

	}
}
