// Stands in for the KotlinPermissions library (com.kotlinpermissions, not served by any registry):
// asks for runtime permissions through the activity and calls back once per ask: onAccepted with
// all the permissions when every one is granted (at once, without asking, when they already
// are), else onForeverDenied with those refused for good (no rationale may be shown any more),
// else onDenied with the refused ones.
package com.kotlinpermissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KotlinPermissions {
    private final FragmentActivity activity;
    private List<String> permissions = new ArrayList<>();
    private ResponsePermissionCallback onAccepted;
    private ResponsePermissionCallback onDenied;
    private ResponsePermissionCallback onForeverDenied;

    private KotlinPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static KotlinPermissions with(FragmentActivity activity) {
        return new KotlinPermissions(activity);
    }

    public KotlinPermissions permissions(String... names) {
        permissions = Arrays.asList(names);
        return this;
    }

    public KotlinPermissions onAccepted(ResponsePermissionCallback callback) {
        onAccepted = callback;
        return this;
    }

    public KotlinPermissions onDenied(ResponsePermissionCallback callback) {
        onDenied = callback;
        return this;
    }

    public KotlinPermissions onForeverDenied(ResponsePermissionCallback callback) {
        onForeverDenied = callback;
        return this;
    }

    public void ask() {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            call(onAccepted, permissions);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, RequestFragment.class.getName()).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    private void onResult(Fragment fragment, String[] names, int[] results) {
        List<String> denied = new ArrayList<>();
        List<String> foreverDenied = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) continue;
            denied.add(names[i]);
            if (!fragment.shouldShowRequestPermissionRationale(names[i])) foreverDenied.add(names[i]);
        }
        // An interrupted request comes back empty: it counts as denied.
        if (names.length == 0) denied.addAll(permissions);
        if (denied.isEmpty()) call(onAccepted, permissions);
        else if (!foreverDenied.isEmpty()) call(onForeverDenied, foreverDenied);
        else call(onDenied, denied);
    }

    private static void call(ResponsePermissionCallback callback, List<String> names) {
        if (callback != null) callback.onResult(names);
    }

    /** Receives the activity's answer to the request and removes itself. */
    public static class RequestFragment extends Fragment {
        KotlinPermissions request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            if (request != null) request.onResult(this, names, results);
            request = null;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
