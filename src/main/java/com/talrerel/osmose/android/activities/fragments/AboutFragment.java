/*
 * Shows an about screen as a recycler list of rows plus an overlay that displays a license text.
 * onCreate fills the adapter once with title, version, footer, license and separator rows.
 * onCreateView hides the overlay and wires its close control. onItem, reached through the
 * adapter's listener list, loads the chosen license resource into the overlay and fades it in.
 * isSelected closes a visible overlay first, before the base class behaviour applies, and the
 * overlay's fade-out is shared with AboutCloseClickListener through the package-visible
 * fileContainer field.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.adapters.AboutAdapter;
import com.talrerel.osmose.android.listeners.ItemListener;
import com.talrerel.osmose.android.cart.rows.EmptyRow;
import com.talrerel.osmose.android.cart.rows.FooterRow;
import com.talrerel.osmose.android.cart.rows.LicenseFileRow;
import com.talrerel.osmose.android.cart.rows.Row;
import com.talrerel.osmose.android.cart.rows.SeparatorRow;
import com.talrerel.osmose.android.cart.rows.TextValueRow;
import com.talrerel.osmose.android.cart.rows.TitleRow;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.report.ReportBuilder;

import java.io.IOException;

public final class AboutFragment extends BaseFragment implements ItemListener {

  /**
   * Package-visible so AboutCloseClickListener can fade it out; null until onCreateView runs,
   * which isSelected checks for.
   */
  ViewGroup fileContainer;
  private AboutAdapter adapter;
  private TextView fileText;

  public static AboutFragment newInstance() {
    return new AboutFragment();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adapter = new AboutAdapter(this);
    // The fragment passed to the constructor is also added as a listener, so row clicks reach
    // onItem.
    adapter.listeners.add(this);

    // productListView is read here, so it must already be set when onCreate runs.
    adapter.addItem(1, AboutAdapter.createItemOfType(productListView.getToolbarHeight()));

    // From here on every addItem value and row id is distinct and rises, 2 and 3 for this row up
    // to 64 and 65 for the last; a new row can take the next unused pair.
    adapter.addItem(2, AboutAdapter.createItem(new EmptyRow(3)));

    adapter.addItem(4, AboutAdapter.createItem(new TitleRow(5, getString(R.string.about_general))));

    // The version text is a fixed base plus a suffix chosen by the use_cached_json resource flag:
    // true gives "11275-cached", false gives "11275-direct".
    final StringBuilder version = new StringBuilder("11275");
    if (getResources().getBoolean(R.bool.use_cached_json)) {
      version.append("-").append("cached");
    } else {
      version.append("-").append("direct");
    }
    adapter.addItem(
        6,
        AboutAdapter.createItem(new TextValueRow(getString(R.string.about_version), version.toString()))
    );

    adapter.addItem(
        8, AboutAdapter.createItem(
            new FooterRow(
                getString(R.string.about_who_did_this_beauty),
                getString(R.string.about_website),
                getString(R.string.website)
            )
        )
    );

    adapter.addItem(10, AboutAdapter.createItem(new EmptyRow(11)));

    adapter.addItem(12, AboutAdapter.createItem(new TitleRow(13, getString(R.string.about_licenses))));
    // Each license row pairs a display name with a raw resource id; several libraries share
    // R.raw.apache_2_license, so the same text opens for all of them.
    adapter.addItem(
        14,
        AboutAdapter.createItem(new LicenseFileRow(15, "Apache Commons IO", R.raw.apache_2_license))
    );
    adapter.addItem(16, AboutAdapter.createItem(new SeparatorRow(17)));

    adapter.addItem(
        18, AboutAdapter.createItem(new LicenseFileRow(19, "Crouton", R.raw.apache_2_license))
    );
    adapter.addItem(20, AboutAdapter.createItem(new SeparatorRow(21)));

    adapter.addItem(
        22,
        AboutAdapter.createItem(
            new LicenseFileRow(23, "Efficient Java Matrix Library", R.raw.apache_2_license)
        )
    );
    adapter.addItem(24, AboutAdapter.createItem(new SeparatorRow(25)));

    adapter.addItem(
        26, AboutAdapter.createItem(new LicenseFileRow(27, "ExoPlayer", R.raw.apache_2_license))
    );
    adapter.addItem(28, AboutAdapter.createItem(new SeparatorRow(29)));

    adapter.addItem(
        30, AboutAdapter.createItem(new LicenseFileRow(31, "Flexible Adapter", R.raw.apache_2_license))
    );
    adapter.addItem(32, AboutAdapter.createItem(new SeparatorRow(33)));

    adapter.addItem(
        34, AboutAdapter.createItem(new LicenseFileRow(35, "Glide", R.raw.glide_license))
    );
    adapter.addItem(36, AboutAdapter.createItem(new SeparatorRow(37)));

    adapter.addItem(
        38, AboutAdapter.createItem(new LicenseFileRow(39, "Guava", R.raw.apache_2_license))
    );
    adapter.addItem(40, AboutAdapter.createItem(new SeparatorRow(41)));

    adapter.addItem(
        42, AboutAdapter.createItem(new LicenseFileRow(43, "libGDX", R.raw.apache_2_license))
    );
    adapter.addItem(44, AboutAdapter.createItem(new SeparatorRow(45)));
    adapter.addItem(
        46, AboutAdapter.createItem(new LicenseFileRow(47, "OkHttp", R.raw.apache_2_license))
    );
    adapter.addItem(48, AboutAdapter.createItem(new SeparatorRow(49)));

    // Unlike the other license rows, the font entry takes its name from a string resource rather
    // than a literal.
    adapter.addItem(
        50,
        AboutAdapter.createItem(
            new LicenseFileRow(51, getString(R.string.about_font_licences), R.raw.fonts)
        )
    );
    adapter.addItem(52, AboutAdapter.createItem(new SeparatorRow(53)));

    adapter.addItem(54, AboutAdapter.createItem(new LicenseFileRow(55, "Retrofit", R.raw.apache_2_license)));
    adapter.addItem(56, AboutAdapter.createItem(new SeparatorRow(57)));

    adapter.addItem(
        58, AboutAdapter.createItem(new LicenseFileRow(59, "RxAndroid", R.raw.apache_2_license))
    );
    adapter.addItem(60, AboutAdapter.createItem(new SeparatorRow(61)));

    adapter.addItem(62, AboutAdapter.createItem(new LicenseFileRow(63, "Vuforia", R.raw.vuforia_license)));
    // A trailing empty row closes the list after the last license.
    adapter.addItem(64, AboutAdapter.createItem(new EmptyRow(65)));
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
  ) {
    final View view = inflater.inflate(
        R.layout.fragment_about, container, false
    );

    // Both lookups depend on ids in fragment_about; the container starts GONE, so the overlay
    // stays hidden until a license row is picked.
    fileText = (TextView) view.findViewById(R.id.fragment_about_file_text);
    fileContainer = (ViewGroup) view.findViewById(R.id.fragment_about_file_container);
    fileContainer.setVisibility(View.GONE);
    // The container's first child acts as the close control, so the layout must have at least one
    // child there.
    fileContainer.getChildAt(0).setOnClickListener(AboutCloseClickListener.of(this));

    final RecyclerView recycler = (RecyclerView) view.findViewById(R.id.fragment_about_recycler);
    recycler.setHasFixedSize(true);
    // registerRecycler comes from the base class and receives the linear recycler helper built
    // around the adapter filled in onCreate.
    registerRecycler(RecyclerUtils.createLinear(recycler, adapter));

    return view;
  }

  @Override
  public final void onItem(final Row item) {
    // Only license rows react; the cast below relies on LICENSE_FILE rows being LicenseFileRow
    // instances.
    if (item.rowType.equals(Row.RowType.LICENSE_FILE)) {
      final int code = ((LicenseFileRow) item).code;
      // A non-negative code is treated as a raw resource id to show; a negative one only clears
      // the text and leaves the container's visibility as it is.
      if (code >= 0) {
        // The fade-in starts before the text loads, so a read failure below has to fade the
        // container out again.
        ViewAnimations.AnimationBuilder.of(fileContainer, ViewAnimations.AnimationType.FADE_IN).start();

        try {
          TextUtils2.setTextFromResource(fileText, code);
        } catch (final IOException e) {
          // A failed read is reported as a warning through productListView, not rethrown.
          productListView.onReport(ReportBuilder.warning(e).report);
          ViewAnimations.AnimationBuilder.of(fileContainer, ViewAnimations.AnimationType.FADE_OUT).start();
        }
      } else {
        fileText.setText("");
      }
    }
  }

  @Override
  public final boolean isSelected() {
    // A visible overlay is closed in place of the base behaviour and true is returned; the null
    // check covers calls before onCreateView.
    if ((fileContainer != null) && (fileContainer.getVisibility() == View.VISIBLE)) {
      ViewAnimations.AnimationBuilder.of(fileContainer, ViewAnimations.AnimationType.FADE_OUT).start();
      return true;
    } else {
      return super.isSelected();
    }
  }

}
