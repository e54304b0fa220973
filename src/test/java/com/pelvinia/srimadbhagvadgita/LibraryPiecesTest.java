/*
 * Exercises four pieces through Robolectric, each in its own test with its own objects. The
 * data-binding mapper must pick the generated binding class for each tagged layout. A
 * PostMessageService stub must decode raw binder parcels into its two send methods. RemoteEvent
 * must hand back the very objects it was built with. EndlessScrollListener must call onLoadMore
 * once each time the end of a growing list is reached.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.support.customtabs.ICustomTabsCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.part.WrapContentLinearLayoutManager;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.forum.EndlessScrollListener;
import customtabs.PostMessageService;
import databinding.NewUpdateViewBinding;
import databinding.QuestionAnswerItemNewBinding;
import j3.RemoteEvent;

/** The library pieces as their callers use them: the binding mapper, the post-message binder, RemoteEvent, endless scroll. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void bindingMapperMapsTheTwoTaggedLayouts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating a layout that carries a binding tag goes through the mapper and must yield
        // that layout's generated binding class.
        assertTrue(DataBindingUtil.inflate(inflater, R.layout.new_update_view, null, false) instanceof NewUpdateViewBinding);
        View item = inflater.inflate(R.layout.question_answer_item_new, null);
        // Binding a view that was inflated without data binding makes the mapper look it up by its
        // root tag, which must give the same result.
        assertTrue(DataBindingUtil.bind(item) instanceof QuestionAnswerItemNewBinding);
        // The loading layout has no binding, so the mapper gives null instead of throwing.
        assertNull(DataBindingUtil.inflate(inflater, R.layout.loading, null, false));
        View banner = inflater.inflate(R.layout.new_update_view, null);
        // Putting the other layout's tag on this root makes NewUpdateViewBinding.bind see a
        // mismatch. It must reject the view with IllegalArgumentException rather than return a
        // wrong binding.
        banner.setTag("layout/question_answer_item_new_0");
        try {
            NewUpdateViewBinding.bind(banner);
            fail("wrong tag accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void postMessageStubDispatchesTransactions() throws Exception {
        // Records each argument the overridden methods receive, in call order, so one list
        // comparison checks both transactions.
        List<Object> calls = new ArrayList<>();
        PostMessageService.PostMessageStub service = new PostMessageService.PostMessageStub() {
            public void sendMessage(ICustomTabsCallback callback, Bundle extras) {
                calls.add(callback);
                calls.add(extras.getString("text"));
            }

            public void sendMessageWithOrigin(ICustomTabsCallback callback, String origin, Bundle extras) {
                calls.add(callback);
                calls.add(origin);
                calls.add(extras);
            }
        };
        // The client only supplies a real binder to write into the parcel; its callbacks are empty
        // because nothing here calls back.
        ICustomTabsCallback client = new ICustomTabsCallback.Stub() {
            public void onNavigationEvent(int e, Bundle b) {}
            public void extraCallback(String s, Bundle b) {}
            public void onMessageChannelReady(Bundle b) {}
            public void onPostMessage(String s, Bundle b) {}
            public void onRelationshipValidationResult(int r, Uri u, boolean v, Bundle b) {}
            public Bundle extraCallbackWithResult(String s, Bundle b) { return null; }
        };
        // The data parcel is laid out the AIDL way: interface token, callback binder, then an int
        // flag. A flag of 1 is followed by the Bundle; a flag of 0 means a null Bundle.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(PostMessageService.DESCRIPTOR);
        data.writeStrongBinder(client.asBinder());
        data.writeInt(1);
        Bundle extras = new Bundle();
        extras.putString("text", "hello");
        extras.writeToParcel(data, 0);
        // Code 2 is dispatched to sendMessage. readException throws only if the stub wrote an
        // exception into the reply, so getting past it means the call succeeded.
        assertTrue(service.transact(2, data, reply, 0));
        reply.readException();

        data = Parcel.obtain();
        data.writeInterfaceToken(PostMessageService.DESCRIPTOR);
        data.writeStrongBinder(client.asBinder());
        data.writeString("https://origin.example");
        // Flag 0 means no Bundle follows, so sendMessageWithOrigin gets null extras, the null that
        // ends the expected list.
        data.writeInt(0);
        assertTrue(service.transact(3, data, Parcel.obtain(), 0));
        assertEquals(Arrays.asList(client, "hello", client, "https://origin.example", null), calls);

        data = Parcel.obtain();
        // With a foreign interface token, the rejection comes back as an exception written into
        // the reply. readException rethrows it as SecurityException.
        data.writeInterfaceToken("other.Interface");
        service.transact(2, data, reply = Parcel.obtain(), 0);
        try {
            reply.readException();
            fail("wrong interface token accepted");
        } catch (SecurityException expected) {
        }
        // INTERFACE_TRANSACTION is answered by writing the descriptor string, so this pins the
        // descriptor the stub reports.
        assertTrue(service.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply = Parcel.obtain(), 0));
        assertEquals("android.support.customtabs.IPostMessageService", reply.readString());
        // The size is still 5, so neither the rejected call nor the descriptor query reached a
        // send method.
        assertEquals(5, calls.size());
    }

    @Test
    public void remoteEventHoldsWhatItWasGiven() {
        // Empty instances and collections are enough because only identity is checked. Each
        // assertSame proves a getter returns the object it was given, not a copy.
        g3.w_2 version = new g3.w_2() {};
        HashMap<Integer, j3.S_2> changes = new HashMap<>();
        HashMap<Integer, f3.c0_2> mismatches = new HashMap<>();
        HashMap<g3.l_2, g3.s_2> updates = new HashMap<>();
        HashSet<g3.l_2> limbo = new HashSet<>();
        RemoteEvent event = new RemoteEvent(version, changes, mismatches, updates, limbo);
        assertSame(version, event.getSnapshotVersion());
        assertSame(changes, event.getTargetChanges());
        assertSame(mismatches, event.getTargetMismatches());
        assertSame(updates, event.getDocumentUpdates());
        assertSame(limbo, event.getResolvedLimboDocuments());
    }

    @Test
    public void endlessScrollLoadsOncePerGrowth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>();
        // There are 20 rows of 100 px each, 2000 px in all, against a list 1000 px tall. The
        // furthest the list can scroll is therefore 2000 - 1000 = 1000 px.
        for (int i = 0; i < 20; i++) items.add("q" + i);
        RecyclerView list = new RecyclerView(activity);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(view) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }
            public int getItemCount() {
                return items.size();
            }
        });
        // A one-element array gives the anonymous listener a counter it can change, since it may
        // only capture effectively final locals.
        int[] loads = {0};
        list.addOnScrollListener(new EndlessScrollListener(manager) {
            public void onLoadMore(int page, int total, RecyclerView view) {
                loads[0]++;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        AppHost.idleUntil(() -> true, 0);
        // After scrolling 200 px, rows 2 to 11 are in view, far from row 19, so no load may fire
        // yet.
        list.scrollBy(0, 200);
        assertEquals("top of the list", 0, loads[0]);
        // The request for 1000 px more is cut off at the 1000 px limit, so the list rests at its
        // end. The 50 px down and up that follow are more scroll events near the end; the count
        // must stay at one until the list grows.
        list.scrollBy(0, 1000);
        list.scrollBy(0, 50);
        list.scrollBy(0, -50);
        assertEquals("once at the end", 1, loads[0]);
        for (int i = 20; i < 40; i++) items.add("q" + i);
        // Growing the list to 40 rows raises the limit to 3000 px. The listener may then fire
        // again when the new end is reached by the 2000 px scroll.
        list.getAdapter().notifyItemRangeInserted(20, 20);
        AppHost.idleUntil(() -> true, 0);
        list.scrollBy(0, 2000);
        list.scrollBy(0, 50);
        assertEquals("once more after growth", 2, loads[0]);
    }
}
