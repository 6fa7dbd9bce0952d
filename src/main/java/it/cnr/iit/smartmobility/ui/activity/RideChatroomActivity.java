/*
 * Shows and sends the messages of one trip's chat. onResume marks the trip as the active chat in
 * preferences, registers the receiver and loads the full list. onPause clears that preference,
 * unregisters the receiver and cancels pending requests by tag. Every call goes through request,
 * whose listener either replaces the adapter's list or appends one message, then scrolls to the
 * end. A broadcast that carries a message id fetches just that message; one without an id reloads
 * the whole list.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Message;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.adapter.ChatroomAdapter;

import java.util.List;

/**
 * Chat about one trip. While it is shown, "ActiveChatTripId" holds its trip, so a message for it
 * arrives as the broadcast below instead of a notification.
 */
public class RideChatroomActivity extends AppCompatActivity implements CustomRequest.HttpErrorListener {
    /**
     * Put on every request from this screen, so onPause can cancel all of them at once.
     */
    private static final String TAG = "RideChatroomActivity";
    private static final String EXTRA_TRIP_ID = "extra_trip_id";
    private static final String PREF_ACTIVE_CHAT = "ActiveChatTripId";
    /**
     * Only broadcasts with this action reach messageReceiver, and only while the screen is
     * resumed.
     */
    private static final String ACTION_NEW_MESSAGE = "it.cnr.iit.smartmobility.android.action.broadcast";

    private Integer tripId;
    private User user;
    private AccessToken accessToken;
    private ChatroomAdapter adapter;
    private RecyclerView messagesView;
    private EditText messageText;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id arrives as a string extra; Integer.valueOf below throws if it is not numeric.
            String messageId = intent.getStringExtra("messageId");
            if (messageId == null) {
                fetchMessages();
            } else {
                request(CustomRequest.Builder.get(WebServiceHelper.getMessageByIdUrl(
                        Integer.valueOf(messageId), accessToken.getToken(), user.userId, tripId)), Message.class);
            }
        }
    };

    /**
     * The trip id is read back in onCreate under the same key.
     */
    public static Intent chatForTripIntent(Context context, Integer tripId) {
        Intent intent = new Intent(context, RideChatroomActivity.class);
        intent.putExtra(EXTRA_TRIP_ID, tripId);
        return intent;
    }

    public static void startChatroomForTrip(Activity activity, Trip trip) {
        activity.startActivity(chatForTripIntent(activity, trip.tripId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_chatroom);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to -1 when no int extra is found.
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, -1);
        // Read once here and used by every request this screen makes.
        user = User.getCurrentUser(this);
        accessToken = AccessToken.currentToken(this);

        adapter = new ChatroomAdapter(user);
        messagesView = (RecyclerView) findViewById(R.id.chatroom_messages);
        messagesView.setLayoutManager(new LinearLayoutManager(this));
        messagesView.setAdapter(adapter);
        messageText = (EditText) findViewById(R.id.chatroom_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored as text and written before the receiver is registered and the list fetched;
        // onPause removes the same key.
        Tools.writePreferences(this).putString(PREF_ACTIVE_CHAT, String.valueOf(tripId)).apply();
        registerReceiver(messageReceiver, new IntentFilter(ACTION_NEW_MESSAGE));
        // Reloads the full list on each resume, so messages that arrived while paused appear.
        fetchMessages();
    }

    @Override
    protected void onPause() {
        // Requests still pending are cancelled, so their answers never reach the adapter of a
        // paused screen.
        Tools.writePreferences(this).remove(PREF_ACTIVE_CHAT).apply();
        unregisterReceiver(messageReceiver);
        Networking.getInstance(this).cancelAllRequest(TAG);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSendClicked(View view) {
        // Trimmed, so text made only of spaces counts as empty and sends nothing.
        String text = messageText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        Message message = new Message();
        message.tripId = tripId;
        message.sender = user;
        message.text = text;
        // The answer is parsed as one Message and appended by request's listener; the field is
        // cleared at once, without waiting for that answer.
        request(CustomRequest.Builder.post(WebServiceHelper.getSendMessageUrl(accessToken.getToken()))
                .setBody(message).setHeaderContentTypeJson(), Message.class);
        messageText.setText(null);
    }

    private void fetchMessages() {
        // The TypeToken keeps the element type, so Gson builds a List of Message rather than of
        // generic maps.
        request(CustomRequest.Builder.get(WebServiceHelper.getMessageUrl(accessToken.getToken(), user.userId, tripId)),
                new TypeToken<List<Message>>() {}.getType());
    }

    /**
     * A list answer replaces the messages shown, a single message is added below them.
     */
    private void request(CustomRequest.Builder builder, java.lang.reflect.Type returnType) {
        CustomRequest request = builder
                .setGson(Message.getGson())
                .setReturnType(returnType)
                .setErrorListener(this)
                .setListener(new CustomRequest.ResponseListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onResponse(Object response) {
                        // Chosen by runtime type, so one listener serves both list and
                        // single-message requests; any other answer leaves the adapter unchanged.
                        if (response instanceof Message) {
                            adapter.addMessage((Message) response);
                        } else if (response instanceof List) {
                            adapter.setMessages((List<Message>) response);
                        }
                        // With an empty adapter, getItemCount() - 1 is -1, which is clamped to 0.
                        messagesView.scrollToPosition(Math.max(adapter.getItemCount() - 1, 0));
                    }
                })
                .build();
        request.setTag(TAG);
        // Not cached, so each fetch gets the server's current messages.
        request.setShouldCache(false);
        Networking.getInstance(this).addToQueue(request);
    }

    @Override
    public void onError(HttpError error) {
        Log.e(TAG, "Chat request failed: " + error);
    }
}
