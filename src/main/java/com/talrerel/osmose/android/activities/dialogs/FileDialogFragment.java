package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.core.report.ReportBuilder;

/**
 * <p>A Simple Dialog Fragment configured with a title, a text file content, a confirm button and a
 * cancel button.</p>
 */
public final class FileDialogFragment extends BaseDialogFragment {

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static FileDialogFragment newInstance(
            String title, int fileResId,
            String positiveText,
            String negativeText
    ) {
        final FileDialogFragment fragment = new FileDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("DestructiveModeKey", false);
        args.putString("TitleKey", title);
        args.putInt("FileKey", fileResId);
        args.putString("PositiveTextKey", positiveText);
        // A null negativeText falls back to the platform cancel text in onCreate.
        args.putString("NegativeTextKey", negativeText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file, null, false);

        // A failed load is reported through the host activity, and the dialog is still built
        // without the file text. The cast requires the activity to implement CatalogActivityHost.
        try {
            final TextView textView = (TextView) view.findViewById(R.id.fragment_file_dialog_text);
            TextUtils2.setTextFromResource(textView, getArguments().getInt("FileKey"));
        } catch (final Exception e) {
            ((CatalogActivityHost) getActivity()).onReport(ReportBuilder.error(e).report);
        }

        builder.setView(view);
    }
}
