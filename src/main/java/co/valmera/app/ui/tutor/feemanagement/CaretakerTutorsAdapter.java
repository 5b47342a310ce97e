/*
 * Shows each tutor's name in a one-line row, coloured with the primary colour when its tutor id
 * equals selectedTutorId and black otherwise. The adapter keeps the caller's list object, so
 * clearTutors and addTutor change that list in place, and getTutors returns it. A tap on an
 * unselected row only reports the tutor to the listener. The highlight moves only when the caller
 * then passes the new id to setSelectedTutorId, which rebinds every row.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;

import java.util.ArrayList;

/** The tutors a caretaker may act for; the chosen one is highlighted, a tap picks another. */
public class CaretakerTutorsAdapter extends RecyclerView.Adapter<CaretakerTutorsAdapter.TutorViewHolder> {

    public interface TutorSelectionListener {
        void onTutorSelected(TutorBaseModel tutorModel);
    }

    private final Context context;
    private final ArrayList<TutorBaseModel> tutors;
    private int selectedTutorId;
    private final TutorSelectionListener listener;

    public CaretakerTutorsAdapter(Context context, ArrayList<TutorBaseModel> tutors, int selectedTutorId, TutorSelectionListener listener) {
        this.context = context;
        this.tutors = tutors;
        this.selectedTutorId = selectedTutorId;
        this.listener = listener;
    }

    public void clearTutors() {
        tutors.clear();
        notifyDataSetChanged();
    }

    public void addTutor(TutorBaseModel tutor) {
        tutors.add(tutor);
        // The new tutor is last, so its position is size minus one; with two tutors listed before
        // the add, it is inserted at position 2.
        notifyItemInserted(tutors.size() - 1);
    }

    public ArrayList<TutorBaseModel> getTutors() {
        return tutors;
    }

    public void setSelectedTutorId(int tutorId) {
        selectedTutorId = tutorId;
        // Every row is rebound because the old and new highlighted rows may be anywhere in the
        // list.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TutorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TutorViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TutorViewHolder holder, int position) {
        TutorBaseModel tutor = tutors.get(position);
        holder.name.setText(tutor.getName());
        holder.name.setTextColor(ContextCompat.getColor(context,
                tutor.getTutorId() == selectedTutorId ? R.color.colorPrimary : R.color.black));
        holder.itemView.setOnClickListener(v -> {
            // Picking the tutor already shown changes nothing.
            if (tutor.getTutorId() != selectedTutorId) listener.onTutorSelected(tutor);
        });
    }

    @Override
    public int getItemCount() {
        return tutors.size();
    }

    static class TutorViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        TutorViewHolder(View view) {
            super(view);
            // text1 is the TextView of the platform's simple_list_item_1 layout inflated in
            // onCreateViewHolder.
            name = view.findViewById(android.R.id.text1);
        }
    }
}
