/*
 * Bundles, for one service, a RemoteContext built from the metadata, a BOLikeContext built on it,
 * and a map from pool id to registered type module. connect and disconnect pass the client to the
 * remote context. List and tree content models are gathered from the registered types. The two
 * global renderers are built lazily from the types registered at their first use, so types should
 * be registered before those renderers are first requested.
 */
package palio.application.session;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import palio.application.util.BOLikeContext;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.remote.RemoteContext;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.GenericClient;

/**
 * The data of one service of a session: its context over the session's client, the shared editable
 * context, and the type modules, one per pool, that say how the pools' objects are presented.
 */
public class OmeaEnvironment<T extends OmeaEnvironment.Type, S> {

	// a type module: the presentation of its pool's objects in lists and trees
	public interface Type {

		ObjectContentModel<OmeaObjectId> cachedContentForList();

		ObjectContentModel<OmeaObjectId> cachedContentForTree();
	}

	private final OmeaMetaData metaData;
	private final S session;
	private final RemoteContext context;
	private final BOLikeContext sharedLocalContext;
	/**
	 * LinkedHashMap keeps registration order, which becomes the order of the global list
	 * renderer's content models; a second registration under the same pool id replaces the first.
	 */
	private final Map<String, T> types = new LinkedHashMap<String, T>();
	private ListCellRenderer listRenderer;
	private TableCellRenderer tableRenderer;

	public OmeaEnvironment(OmeaMetaData metaData, String service, S session) {
		this.metaData = metaData;
		this.session = session;
		context = new RemoteContext(metaData, service);
		sharedLocalContext = new BOLikeContext(context);
	}

	public void connect(GenericClient client) {
		context.connect(client);
	}

	public void disconnect() {
		context.disconnect();
	}

	public OmeaContext context() {
		return context;
	}

	public BOLikeContext sharedLocalContext() {
		return sharedLocalContext;
	}

	public S getSession() {
		return session;
	}

	public OmeaPool pool(String id) {
		return metaData.getPool(id);
	}

	// each type module registers itself under its pool id when it is built
	public void registerType(String poolId, T type) {
		types.put(poolId, type);
	}

	public T getType(String poolId) {
		// Returns null for a pool id with no registered type.
		return types.get(poolId);
	}

	public T getType(OmeaPool pool) {
		return getType(pool.getId());
	}

	public ObjectContentModel[] createContentForList(String[] poolIds) {
		ObjectContentModel[] contents = new ObjectContentModel[poolIds.length];
		for (int i = 0; i < poolIds.length; i++)
			contents[i] = getType(poolIds[i]).cachedContentForList();
		return contents;
	}

	public ObjectContentModel[] createContentForTree(String[] poolIds) {
		ObjectContentModel[] contents = new ObjectContentModel[poolIds.length];
		for (int i = 0; i < poolIds.length; i++)
			contents[i] = getType(poolIds[i]).cachedContentForTree();
		return contents;
	}

	// shows the id of an object of any pool as its type module shows it in lists
	public ListCellRenderer cachedGlobalListRenderer() {
		// Built once, so types registered after the first call are not shown by this renderer.
		if (listRenderer == null) {
			List<ObjectContentModel> contents = new ArrayList<ObjectContentModel>();
			for (T type : types.values()) {
				ObjectContentModel content = type.cachedContentForList();
				// Types without list content are left out rather than passed on as null.
				if (content != null)
					contents.add(content);
			}
			listRenderer = SwingModels.createListRenderer(contents.toArray(new ObjectContentModel[contents.size()]));
		}
		return listRenderer;
	}

	public TableCellRenderer cachedGlobalTableRenderer() {
		if (tableRenderer == null) {
			// This JList is never shown; it only supplies the list argument the list renderer
			// needs.
			final JList list = new JList();
			tableRenderer = new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
					super.getTableCellRendererComponent(table, value, selected, focused, row, column);
					// Borrows the list renderer's text, icon and tool tip while keeping the
					// table's own colours and border from the super call; selected and focused are
					// passed as false so only the table shows selection. The cast needs that
					// renderer to return a JLabel.
					JLabel label = (JLabel) cachedGlobalListRenderer().getListCellRendererComponent(list, value, row, false, false);
					setText(label.getText());
					setIcon(label.getIcon());
					setToolTipText(label.getToolTipText());
					return this;
				}
			};
		}
		return tableRenderer;
	}
}
