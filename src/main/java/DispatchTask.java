/*
 * Packs many deferred actions and UI callbacks into one class, so a single object can be handed to
 * a Timer, a screen, an item or a fetch. The integer kind picks the branch in each entry point,
 * and owner plus up to four untyped arguments are cast to whatever that branch expects. Most
 * branches call into Main, with a few going to TransportClient, BackgroundFetcher or Codec. A kind
 * with no case in a given method makes that method do nothing, so one kind value is meaningful
 * only for the entry point it was built for.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Deferred action, command listener and fetch callback in one class; the
 * {@code kind} value selects which action each callback performs.
 */
final class DispatchTask extends TimerTask
        implements FetchCallback, CommandListener, ItemCommandListener {

    /**
     * Selects the branch in every entry point; the same value means different things to run, the
     * fetch callbacks and the command listeners.
     */
    private final int kind;
    /**
     * Usually the Main instance, but kinds 0 to 3 store a boolean array or a Display here instead.
     */
    private final Object owner;
    /**
     * Positional arguments whose types depend on kind; a mismatch surfaces only when the branch
     * runs, as a ClassCastException.
     */
    private final Object first;
    private final Object second;
    private final Object third;
    private final Object fourth;

    DispatchTask(final int kind, final Object owner, final Object first,
                 final Object second, final Object third, final Object fourth) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Runs when the task fires on a Timer, either once or repeatedly depending on how it was
     * scheduled.
     */
    public final void run() {
        switch (kind) {
            // Kinds 0 and 1 differ only in the final boolean passed to
            // TransportClient.waitForCompletion.
            case 0: TransportClient.waitForCompletion((boolean[]) owner, first, false); return;
            case 1: TransportClient.waitForCompletion((boolean[]) owner, first, true); return;
            case 2: BackgroundFetcher.fetchAndDispatch((Display) owner, (Displayable) first, (String) second, (FetchCallback) third); return;
            case 3: BackgroundFetcher.dispatchResult((Display) owner, (Displayable) first, (FetchCallback) second, (byte[]) third); return;
            case 14: ((Main) owner).scheduleRouteLoad((String) first); return;
            case 15: ((Main) owner).handleResponse((String) first, (byte[]) second); return;
            case 16: ((Main) owner).toggleOffline(); return;
            case 19: ((Main) owner).finishTask((String) first, (BundleConfig) second, (Displayable) third); return;
            case 20: ((Main) owner).showRouteScreen((String) first, (Displayable) second); return;
            case 21: ((Main) owner).fetchFeatureBundle((String) first, (BundleConfig) second); return;
            // The Boolean is unboxed here, so a null third argument throws a NullPointerException.
            case 22: ((Main) owner).showFeatureResult((String) first, (BundleConfig) second, ((Boolean) third).booleanValue(), (byte[]) fourth); return;
            case 24: ((Main) owner).refreshTotp(); return;
            case 25: ((Main) owner).tickTotp(); return;
            case 27: ((Main) owner).syncWithServer(false); return;
            case 28: ((Main) owner).syncWithServer(true); return;
            // Ignores owner and passes first and second to a static method on Main.
            case 29: Main.runGuardedTask(first, (Runnable) second); return;
            case 30: ((Main) owner).processOutbox(); return;
            case 31: ((Main) owner).refreshCurrentScreen(); return;
            case 32: ((Main) owner).refreshFeature((BundleConfig) first); return;
            case 33: ((Main) owner).refreshIfStale((String) first); return;
            // Screens are reset before navigating, so a null route leaves only the reset.
            case 34: {
                final Main main = (Main) owner;
                final String route = (String) first;
                AppUtils.resetScreens();
                if (route != null) main.navigate(route);
                return;
            }
            case 35: ((Main) owner).syncAndRefresh(); return;
            case 36: ((Main) owner).restartHome(); return;
            case 37: Main.runPendingTasks(); return;
            case 38: ((Main) owner).syncFeature((BundleConfig) first); return;
            case 39: {
                final Main main = (Main) owner;
                final String route = (String) first;
                AppUtils.resetScreens();
                if (route != null) main.navigate(route);
                return;
            }
            case 40: ((Main) owner).processHabitOutbox(); return;
            case 42: ((Main) owner).reloadDataThenShow((String) first); return;
            case 43: ((Main) owner).routeRequest((String) first); return;
            case 44: ((Main) owner).showUpdateTicker(); return;
            default: return;
        }
    }

    // --- FetchCallback + CommandListener + ItemCommandListener, dispatch on kind ---

    public final void onPending() {
        // Only kind 26 reacts to fetch progress, error or data; every other kind ignores these
        // callbacks.
        switch (kind) {
            case 26: ((Main) owner).onTotpRefreshed(); return;
            default: return;
        }
    }

    public final void onError() {
        switch (kind) {
            case 26: ((Main) owner).reopenTotp(); return;
            default: return;
        }
    }

    public final void onData(final byte[] result) {
        switch (kind) {
            case 26: ((Main) owner).showDecodedScreen(result); return;
            default: return;
        }
    }

    public final void commandAction(final Command cmd, final Displayable screen) {
        switch (kind) {
            // The two extra Commands in first and second are passed along, so handleCommand can
            // tell which one cmd matches.
            case 23:
                ((Main) owner).handleCommand(cmd, (Command) first, (Command) second); return;
            case 12: Codec.sendMenuCommand((Main) owner, (Vector) first, (Vector) second, cmd, screen); return;
            default: return;
        }
    }

    /**
     * The item overload reacts only to kinds 11 and 13, while the screen overload reacts only to
     * 23 and 12.
     */
    public final void commandAction(final Command cmd, final Item item) {
        switch (kind) {
            case 11: Codec.sendMenuItem((Main) owner, (Vector) first, (Vector) second, item); return;
            case 13: Codec.sendNamedList((Main) owner, (String) first, (Vector) second); return;
            default: return;
        }
    }
}
