/*
 * Shows loaded enquiries as RecyclerView rows, each with name, subject and source, status,
 * assignee, notes and a checkbox. Taps and checkbox changes go out through EnquiryListener, and
 * the adapter never edits the selected or deselected lists itself. The screen pushes rows and its
 * selection state in with setEnquiries and flips select-all with setSelectAllMode. Each bind works
 * out every tick from that state through isSelected.
 */
package co.valmera.app.ui.tutor.enquiry.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.Enquiry;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of enquiries, each with a tick for multiple selection. The selection follows the screen's
 * model: with select-all on every row is ticked except the deselected ones; otherwise only the
 * selected ones are.
 */
public class EnquiriesAdapter extends RecyclerView.Adapter<EnquiriesAdapter.EnquiryViewHolder> {

    /**
     * Each callback is skipped while no listener is set.
     */
    public interface EnquiryListener {
        void onSelectionChanged(Enquiry enquiry, boolean isSelected);

        void onEnquiryClicked(Enquiry enquiry);

        /** A note too long for its row, to be shown whole. */
        void onShowFullText(String text);

        void onEnquiryDetailsClicked(Enquiry enquiry);
    }

    private final Context context;
    /**
     * Owned by the adapter: the constructor and setEnquiries copy rows into it, so edits to a
     * caller's list show only after setEnquiries.
     */
    private final List<Enquiry> enquiries;
    private final MvpPresenter<EnquiriesView> presenter;
    private EnquiryListener listener;
    /**
     * 1 means all are selected; any other value acts as none.
     */
    private int selectAllMode;
    /**
     * Empty until setEnquiries replaces them with the screen's lists. Those are held, not copied,
     * so later changes the screen makes appear on the next bind.
     */
    private List<Enquiry> selected = new ArrayList<>();
    private List<Enquiry> deselected = new ArrayList<>();

    public EnquiriesAdapter(Context context, ArrayList<Enquiry> enquiries, MvpPresenter<EnquiriesView> presenter) {
        this.context = context;
        this.enquiries = new ArrayList<>(enquiries);
        this.presenter = presenter;
    }

    public void setListener(EnquiryListener listener) {
        this.listener = listener;
    }

    /** The enquiries loaded so far and the screen's selection state (the lists are the screen's own). */
    public void setEnquiries(List<Enquiry> enquiries, int allSelected, List<Enquiry> selected, List<Enquiry> deselected) {
        this.enquiries.clear();
        this.enquiries.addAll(enquiries);
        this.selectAllMode = allSelected;
        this.selected = selected;
        this.deselected = deselected;
        notifyDataSetChanged();
    }

    /** 1 ticks every row, 0 none; the explicit picks are forgotten. */
    public void setSelectAllMode(int mode) {
        selectAllMode = mode;
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // Returns false for an empty list, and otherwise true only when each loaded row is ticked.
        // For example, mode 1 with one loaded row in deselected gives false. Rows not yet loaded
        // are not checked.
        if (enquiries.isEmpty()) return false;
        for (Enquiry enquiry : enquiries) {
            if (!isSelected(enquiry)) return false;
        }
        return true;
    }

    /** Opens the loaded enquiry with this id, as a tap on its row would. */
    public void openEnquiry(int enquiryId) {
        for (Enquiry enquiry : enquiries) {
            if (enquiry.getId() == enquiryId) {
                if (listener != null) listener.onEnquiryClicked(enquiry);
                return;
            }
        }
        // An id that is not among the loaded rows throws, rather than doing nothing.
        throw new IllegalArgumentException("No loaded enquiry " + enquiryId);
    }

    private boolean isSelected(Enquiry enquiry) {
        // A deselection wins over everything. In mode 1 an enquiry with id 7 in deselected is
        // unticked; in mode 0 it is ticked only if id 7 is in selected.
        if (contains(deselected, enquiry)) return false;
        return selectAllMode == 1 || contains(selected, enquiry);
    }

    /**
     * Matches by id rather than by object, so a reloaded instance of a picked enquiry still
     * counts.
     */
    private static boolean contains(List<Enquiry> list, Enquiry enquiry) {
        for (Enquiry e : list) {
            if (e.getId() == enquiry.getId()) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public EnquiryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EnquiryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_enquiry, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EnquiryViewHolder holder, int position) {
        Enquiry enquiry = enquiries.get(position);
        holder.name.setText(enquiry.getName());
        // Subject and source are joined by a bullet, each only when not empty. "Maths" and
        // "Website" give "Maths • Website", and a source alone gives "Website".
        StringBuilder details = new StringBuilder();
        if (!TextUtils.isEmpty(enquiry.getSubject())) details.append(enquiry.getSubject());
        if (!TextUtils.isEmpty(enquiry.getSource())) {
            if (details.length() > 0) details.append(" • ");
            details.append(enquiry.getSource());
        }
        holder.details.setText(details);
        holder.status.setText(enquiry.getStatus());
        if (TextUtils.isEmpty(enquiry.getAssignedToName())) {
            holder.assignee.setVisibility(View.GONE);
        } else {
            holder.assignee.setVisibility(View.VISIBLE);
            holder.assignee.setText(context.getString(R.string.enquiry_assigned_to, enquiry.getAssignedToName()));
        }
        holder.notes.setText(enquiry.getNotes());
        holder.notes.setVisibility(TextUtils.isEmpty(enquiry.getNotes()) ? View.GONE : View.VISIBLE);
        holder.notes.setOnClickListener(v -> {
            if (listener != null) listener.onShowFullText(enquiry.getNotes());
        });
        // The old listener is removed before setChecked. Otherwise a recycled holder would report
        // this programmatic tick as a change to the enquiry it showed before.
        holder.select.setOnCheckedChangeListener(null);
        holder.select.setChecked(isSelected(enquiry));
        holder.select.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) listener.onSelectionChanged(enquiry, checked);
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEnquiryClicked(enquiry);
        });
    }

    @Override
    public int getItemCount() {
        return enquiries.size();
    }

    static class EnquiryViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView details;
        final TextView status;
        final TextView assignee;
        final TextView notes;
        final CheckBox select;

        EnquiryViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_enquiry_name);
            details = view.findViewById(R.id.tv_enquiry_details);
            status = view.findViewById(R.id.tv_enquiry_status);
            assignee = view.findViewById(R.id.tv_enquiry_assignee);
            notes = view.findViewById(R.id.tv_enquiry_notes);
            select = view.findViewById(R.id.cb_enquiry_select);
        }
    }
}
