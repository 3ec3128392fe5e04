/*
 * Shows the available server panels in a list, binding one of two row layouts per position. The
 * FREE_CHESS_SERVER entry gets a status row for the server looked up through the ServerManager
 * field, with the username or an offline text; every other entry gets a plain icon and label row.
 * Each layout has its own holder class stored as the view's tag, and the tag's type decides
 * whether a recycled view can be reused.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.category.PanelType;
import app.chess.DrawableIds;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.server.ChessServer;
import app.chess.server.ServerManager;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<PanelType> {

    /**
     * Holder for the plain row, with only the icon and label.
     */
    public static class ServerViewHolder {
        public ImageView icon;
        public TextView    name;

        public ServerViewHolder(View view) {
            icon = view.findViewById(ViewIds.serverIcon);
            name = view.findViewById(ViewIds.serverName);
        }
    }

    /**
     * Holder for the status row, adding the status text and status icon to the icon and label.
     */
    public static class ConnectedServerViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView status;
        public ImageView statusIcon;

        public ConnectedServerViewHolder(View view) {
            icon = view.findViewById(ViewIds.connectedServerIcon);
            name = view.findViewById(ViewIds.connectedServerName);
            status = view.findViewById(ViewIds.connectedServerStatus);
            statusIcon = view.findViewById(ViewIds.connectedStatusIcon);
        }
    }

    private final ServerManager ServerManager;
    private final List<PanelType> servers;

    public ServerListAdapter(Context context, ServerManager ServerManager, List<PanelType> serverList) {
        super(context, LayoutIds.serverItem, serverList);
        this.ServerManager = ServerManager;
        servers = serverList;
    }

    /**
     * A recycled view whose tag is not a ServerViewHolder, such as a status row, is replaced by a
     * freshly inflated plain row.
     */
    private View bindServer(LayoutInflater inflater, View view, ViewGroup parent, PanelType category) {
        ServerViewHolder holder;

        if ((view != null) && (view.getTag() != null) && (view.getTag() instanceof ServerViewHolder)) {
            holder = (ServerViewHolder) view.getTag();
        } else {
            view   = inflater.inflate(LayoutIds.serverItem, parent, false);
            holder = new ServerViewHolder(view);
            view.setTag(holder);
        }

        holder.icon.setImageResource(category.getIconRes());
        holder.name.setText(category.getLabelRes());

        return view;
    }

    /**
     * A recycled view tagged with the other holder type is replaced by a newly inflated status
     * row. A null server is shown as offline.
     */
    private View bindConnectedServer(LayoutInflater inflater, View view, ViewGroup parent, PanelType category, ChessServer server) {
        ConnectedServerViewHolder holder;

        if ((view != null) && (view.getTag() != null) && (view.getTag() instanceof ConnectedServerViewHolder)) {
            holder = (ConnectedServerViewHolder) view.getTag();
        } else {
            view   = inflater.inflate(LayoutIds.connectedServerItem, parent, false);
            holder = new ConnectedServerViewHolder(view);
            view.setTag(holder);
        }

        holder.icon.setImageResource(category.getIconRes());
        holder.name.setText(category.getLabelRes());

        // The username appears only when the server is both connected and logged in; otherwise the
        // offline string is shown, and the icon below uses the same test so text and icon agree.
        holder.status.setText(server != null && server.isConnected() && server.isLoggedIn()
                              ? server.getUsername()
                              : getContext().getString(StringIds.offlineStatus));

        holder.statusIcon.setImageResource(server != null && server.isConnected() && server.isLoggedIn()
                                           ? DrawableIds.connectedIcon
                                           : DrawableIds.disconnectedIcon);


        return view;
    }

    /**
     * Picks the row type from the panel at this position; the recycled view goes to the bind
     * method, which checks its tag type before reusing it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = convertView;

        switch (servers.get(position)) {
            case FREE_CHESS_SERVER: view = bindConnectedServer(inflater, convertView, parent, servers.get(position), ServerManager.findServerByClass(FreeChessServer.class)); break;
            default: view = bindServer(inflater, convertView, parent, servers.get(position)); break;
        }

        return view;
    }
}
