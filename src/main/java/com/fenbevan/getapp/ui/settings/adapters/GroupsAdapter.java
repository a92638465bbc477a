/*
 * Shows groups in a swipeable RecyclerView, each row with the group's name, image and member
 * count. Tapping a row opens the group settings screen with the group's id. The swipe's delete
 * action deletes the group in the service, drops it from the local list and, when hosted in
 * GroupsActivity, has that activity reload its groups.
 */
package com.fenbevan.getapp.ui.settings.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.ui.settings.GroupsActivity;
import com.fenbevan.getapp.ui.settings.SettingsNewGroupActivity;
import com.fenbevan.getapp.ui.settings.holders.GroupViewHolder;

import java.util.ArrayList;

public class GroupsAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter {

	protected ArrayList<Group> groups;
	protected Context context;
	private final ServiceMain service;

	public GroupsAdapter(Context context, ArrayList<Group> groups, ServiceMain service) {
		this.context = context;
		this.groups = groups;
		this.service = service;
	}

	@Override
	public int getItemCount() {
		return (groups == null) ? 0 : groups.size();
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe layout id, whatever its position.
		return R.id.swipe_delete_right;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createGroupViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindGroup((GroupViewHolder) holder, position);
	}

	public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_row, null);

		final GroupViewHolder groupHolder = new GroupViewHolder(view);

		groupHolder.swipeDeleteRight.setShowMode(SwipeLayout.ShowMode.LayDown);
		/*Swipe listener.*/
		groupHolder.swipeDeleteRight.addSwipeListener(new SimpleSwipeListener() {

			@Override
			public void onOpen(SwipeLayout swipeLayout) {
			}
		});

		groupHolder.swipeDeleteRight.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
			@Override
			public void onDoubleClick(SwipeLayout swipeLayout, boolean surface) {
			}
		});

		return groupHolder;
	}

	public void bindGroup(final GroupViewHolder holder, int position) {
		// The group captured here serves the row click. The delete click looks the group up again
		// at its current position.
		final Group group = groups.get(holder.getAdapterPosition());

		//On click listener that opens the group settings screen.
		((View) holder.groupName.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The settings screen receives the group's id under the "GroupID" extra.
				Intent intent = new Intent(context, SettingsNewGroupActivity.class);
				intent.putExtra("GroupID", group.getId());
				context.startActivity(intent);
			}
		});

		holder.groupName.setText(String.valueOf(group.getName()));

		holder.groupImage.setImageBitmap(group.getImage());

		// Shows the member count, so getMembers must return a non-null collection.
		holder.groupNumber.setText(String.valueOf(group.getMembers().size()));

		holder.deleteGroupAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A holder no longer in the adapter reports NO_POSITION, so the click is ignored.
				int adapterPosition = holder.getAdapterPosition();
				if (adapterPosition == RecyclerView.NO_POSITION)
					return;
				Group group = groups.get(adapterPosition);

				// The group is deleted in the service before it is removed locally. The same
				// position is used for the local removal.
				service.deleteGroup(group.getId());
				groups.remove(adapterPosition);

				notifyDataSetChanged();

				// The confirmation toast appears only in debuggable builds.
				if ((service.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
					Toast.makeText(v.getContext(), "Deleted !", Toast.LENGTH_SHORT).show();

				// When the adapter is hosted by GroupsActivity, that activity reloads its groups
				// after the local removal.
				if (context instanceof GroupsActivity)
					((GroupsActivity) context).loadGroups();
			}
		});
	}
}
