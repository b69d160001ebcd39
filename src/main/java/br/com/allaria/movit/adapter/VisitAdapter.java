/*
 * Binds a list of Visit objects to RecyclerView rows and turns each row's buttons into actions.
 * The actions are: open VisitFragment to edit the visit, set its status to 0 or 1 through
 * VisitService, or remove it after a confirmation dialog. The adapter edits visitList in place,
 * and that list is the same one the caller passed in. Each successful server reply removes or
 * rebinds the visit and sends the matching notifyItem call, so the RecyclerView's positions stay
 * in step with the list. A failed reply leaves the list alone and only shows a toast.
 */
package br.com.allaria.movit.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.fragments.VisitFragment;
import br.com.allaria.movit.model.Visit;
import br.com.allaria.movit.service.VisitService;

import java.util.List;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.VisitViewHolder> {
    /**
     * Held by reference rather than copied, so removals made here change the caller's list too,
     * and changes made outside need a notify call to show up.
     */
    private List<Visit> visitList;

    public VisitAdapter(List<Visit> visitList) {
        this.visitList = visitList;
    }

    @NonNull
    @Override
    public VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; passing
        // parent still lets the layout's size parameters apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.visit_item, parent, false);
        return new VisitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VisitViewHolder holder, int position) {
        // Captured as final so every listener below acts on this row's visit, even if the holder
        // is later rebound to another position.
        final Visit visit = visitList.get(position);
        // A null text field shows "-" rather than leaving the line blank.
        holder.title.setText(visit.getTitle() != null ? visit.getTitle() : "-");
        holder.address.setText(visit.getAddress() != null ? visit.getAddress() : "-");
        holder.visitDateTime.setText(visit.getVisitDateTime() != null ? visit.getVisitDateTime() : "-");
        holder.clientName.setText(visit.getClientName() != null ? visit.getClientName() : "-");

        // Only status 0 (awaiting) and 1 (done) set the badge; with any other value neither
        // setText nor setBackgroundColor is called, so the badge keeps whatever the holder showed
        // before.
        if (visit.getStatus() == 0) {
            holder.statusTextView.setText("Aguardando");
            holder.statusTextView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.colorVisitAwaiting));
        } else if (visit.getStatus() == 1) {
            holder.statusTextView.setText("Concluído");
            holder.statusTextView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.colorVisitVisited));
        }

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to AppCompatActivity, so the list must sit in such an
                // activity whose layout has container_body; addToBackStack(null) lets Back return
                // to this list.
                VisitFragment visitFragment = VisitFragment.newInstance(visit);
                ((AppCompatActivity) view.getContext()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_body, visitFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        holder.btnEditRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server to set status 0; the lambda runs when the reply arrives, and
                // only then is the list touched.
                VisitService.getInstance().updateStatus(visit.getId(), 0, view.getContext(), response -> {
                    if (response.isSuccess()) {
                        // If the visit's local status differs from the new one, the row leaves
                        // this list. If it already matches, the row is only rebound and no toast
                        // is shown.
                        // The visit's own index is used: the holder may show another row by now.
                        int index = visitList.indexOf(visit);
                        if (visit.getStatus() != 0) {
                            visitList.remove(visit);
                            notifyItemRemoved(index);
                            Toast.makeText(view.getContext(), "Status atualizado com sucesso!", Toast.LENGTH_SHORT).show();
                        } else {
                            notifyItemChanged(index);
                        }
                    } else {
                        Toast.makeText(view.getContext(), "Erro ao atualizar status!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        holder.btnEditGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the red button, with 1 as the target status. A visit whose local
                // status is not yet 1 is dropped with a toast, and one already at 1 is only
                // rebound.
                VisitService.getInstance().updateStatus(visit.getId(),1, view.getContext(), response -> {
                    if (response.isSuccess()) {
                        int index = visitList.indexOf(visit);
                        if (visit.getStatus() != 1) {
                            visitList.remove(visit);
                            notifyItemRemoved(index);
                            Toast.makeText(view.getContext(), "Status atualizado com sucesso!", Toast.LENGTH_SHORT).show();
                        } else {
                            notifyItemChanged(index);
                        }
                    } else {
                        Toast.makeText(view.getContext(), "Erro ao atualizar status!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user taps Sim; Não only closes the dialog because its
                // listener is null.
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Confirmação")
                        .setMessage("Tem certeza que deseja remover esta visita?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VisitService.getInstance().removeVisit(visit.getId(), v.getContext(), response -> {
                                    if (response.isSuccess()) {
                                        // The index is taken before removal because
                                        // notifyItemRemoved needs the row's old position. For
                                        // example, removing index 2 of 5 leaves 4 rows, and the
                                        // old rows 3 and 4 move to 2 and 3.
                                        int index = visitList.indexOf(visit);
                                        visitList.remove(visit);
                                        notifyItemRemoved(index);
                                        Toast.makeText(v.getContext(), "Visita removida com sucesso!.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(v.getContext(), "Falha ao remover a visita.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Não", null)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so the count drops by one after each removal above.
        return visitList.size();
    }

    /**
     * Caches the row's child views so that binding does not call findViewById each time.
     */
    static class VisitViewHolder extends RecyclerView.ViewHolder {
        TextView title, address, visitDateTime, clientName, statusTextView, visitEndDateTime,
                startVisitDateTime, postVisitInfo, preVisitInfo;
        ImageButton btnEdit, btnRemove, btnEditRed, btnEditGreen;

        VisitViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.visitTitle);
            address = itemView.findViewById(R.id.visitAddress);
            visitDateTime = itemView.findViewById(R.id.visitDate);
            clientName = itemView.findViewById(R.id.visitClientName);
            btnEdit = itemView.findViewById(R.id.editVisitButton);
            btnRemove = itemView.findViewById(R.id.removeVisitButton);
            statusTextView = itemView.findViewById(R.id.statusTextView);
            btnEditRed = itemView.findViewById(R.id.clockRedButton);
            btnEditGreen = itemView.findViewById(R.id.clockGreenButton);
        }
    }
}
