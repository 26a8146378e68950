/*
 * Each bind and each tap makes a fresh TogglesHandler from the launcher and its flashlight
 * controller and reads the live device state, so the row keeps no state of its own. A tap flips
 * what getState reports, applies it through the setter for that toggle, then reads the state again
 * into the row's switch, which therefore shows whether the change took.
 */
package com.welrovan.smart.android.search.result;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.model.TogglesModel;
import com.welrovan.smart.android.search.utils.TogglesHandler;

/** A quick toggle; the row shows its state and a tap switches it. */
public class TogglesResult extends Result {
    private final TogglesModel toggle;

    public TogglesResult(TogglesModel model) {
        mModel = toggle = model;
    }

    @Override
    public View display(Launcher context, int position, View v) {
        TextView name = v.findViewById(R.id.item_toggle_name);
        name.setText(enrichText(toggle.displayName, context));
        ImageView icon = v.findViewById(R.id.item_toggle_icon);
        icon.setImageResource(toggle.icon);
        CompoundButton state = v.findViewById(R.id.item_toggle_action_toggle);
        state.setChecked(getState(handler(context)));
        return v;
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        TogglesHandler handler = handler(context);
        // The target is the opposite of the state read now, not of what the row last showed.
        boolean on = !getState(handler);
        switch (toggle.toggle) {
            case TogglesModel.WIFI:
                handler.setWifiState(on);
                break;
            case TogglesModel.BLUETOOTH:
                handler.setBluetoothState(on);
                break;
            case TogglesModel.ROTATION:
                handler.setAutorotationState(on);
                break;
            case TogglesModel.SOUND:
                try {
                    // On asks for mode 0 and off for mode 2; getState treats only mode 0 as on, so
                    // the next read agrees with a change that succeeded.
                    handler.setSoundMode(on ? 0 : 2);
                } catch (SecurityException ignored) {
                    // silent mode needs the Do Not Disturb access the user has not given
                }
                break;
            case TogglesModel.FLASHLIGHT:
                handler.setFlashlightState(on);
                break;
        }
        // v may lack the switch, so a missing one is skipped; the state is read again rather than
        // set to the target, so the switch shows what the device reports afterwards.
        CompoundButton state = v.findViewById(R.id.item_toggle_action_toggle);
        if (state != null) state.setChecked(getState(handler));
    }

    private TogglesHandler handler(Launcher context) {
        // Builds a new handler on every call, taking the flashlight controller from the launcher
        // each time.
        return new TogglesHandler(context, context.getFlashlightController());
    }

    /** Silent mode counts as on for the sound toggle. */
    private boolean getState(TogglesHandler handler) {
        // Same cases as doLaunch; the final return covers any other toggle name.
        switch (toggle.toggle) {
            case TogglesModel.WIFI:
                return handler.getWifiState();
            case TogglesModel.BLUETOOTH:
                return handler.getBluetoothState();
            case TogglesModel.ROTATION:
                return handler.getAutorotationState();
            case TogglesModel.SOUND:
                // Only mode 0 reports on; every other mode reads as off.
                return handler.getSoundMode() == 0;
            case TogglesModel.FLASHLIGHT:
                return handler.getFlashlightState();
        }
        return false;
    }
}
