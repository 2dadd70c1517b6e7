package com.zaldelia.lib.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zaldelia.lib.ui.R;

import app.util.ThrottleUtil;

/**
 * A full-screen dialog built from a layout id. After the layout is inflated it calls initViews,
 * initListeners and initData; onShow when it first becomes visible; onViewClick for the clicks of
 * the views registered with setClickListeners; onDismissed after it is closed.
 */
public class BaseDialog extends DialogFragment implements View.OnClickListener {

    private static final String KEY_LAYOUT_ID = "base_dialog_layout_id";

    public Context mContext;
    private int layoutId;
    private View contentView;
    private boolean shown;

    /**
     * The framework re-creates a dialog through this constructor; the layout id comes back from the
     * arguments.
     */
    public BaseDialog() {
    }

    public BaseDialog(Context context, int layoutId) {
        this.mContext = context;
        this.layoutId = layoutId;
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutId);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UI_Dialog);
        if (layoutId == 0 && getArguments() != null) {
            layoutId = getArguments().getInt(KEY_LAYOUT_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(layoutId, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // The layouts draw their own background.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (!shown) {
            shown = true;
            onShow();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissed();
    }

    /**
     * Looks the view up in the inflated layout; null before onCreateView and after onDestroyView.
     */
    public <T extends View> T findViewById(int id) {
        return contentView == null ? null : contentView.<T>findViewById(id);
    }

    /**
     * Views are looked up by id, so call this from initViews or later.
     */
    protected void setClickListeners(int... ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * A second click on the same view within 500 ms is dropped.
     */
    @Override
    public void onClick(View v) {
        if (v != null && !ThrottleUtil.checkInterval(v.getId(), 500)) {
            onViewClick(v);
        }
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    /**
     * Called once, when the dialog first becomes visible: the place for the enter animation.
     */
    protected void onShow() {
    }

    protected void onViewClick(View v) {
    }

    protected void onDismissed() {
    }
}
