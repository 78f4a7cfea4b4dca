/*
 * Filters the designer history pool to the entries about one element: getQuery matches its pool id
 * against the attribute objectPool and its key text against objectID. The list only displays the
 * element. setObject changes it, refreshes the list and notifies the filter's listeners. clear is
 * setObject with null, after which getQuery gives null.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;

import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Shared;

import palio.application.filters.Filter;
import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;

/*
 * History entries of one element: its pool id and its key text ("left:right" for a pair) as the history stores them.
 * The element is set by setObject or picked among the objects with the "..." button.
 */
public class ObjectHistoryFilter extends Filter {

	private final OmeaPool history;
	private final DefaultListModel shown = new DefaultListModel();
	private final Component pane;
	private OmeaObjectId object;

	public ObjectHistoryFilter(final PalioEnvironment env, String title) {
		super(title);
		history = env.pool("designer-history");
		JList list = new JList(shown);
		list.setCellRenderer(env.cachedGlobalListRenderer());
		final JButton choose = new JButton("...");
		choose.addActionListener((ActionEvent e) -> Shared.getSelectionFramePopupProxy(env, "objects", choose,
				item -> setObject((OmeaObjectId) item)).popupWindow());
		pane = Swing.borderVertical(2, Swing.borderHorizontal(2, null, list, choose), null, null);
	}

	public void setObject(OmeaObjectId object) {
		this.object = object;
		shown.clear();
		if (object != null)
			shown.addElement(object);
		fireFilterChanged();
	}

	private static String key(OmeaObjectId id) {
		// Recurses on both sides, so a pair of keys 3 and 7 gives "3:7" and nested pairs nest the
		// same way. Any other id must be a simple one with a key.
		if (id instanceof PairPool.Id)
			return key(((PairPool.Id) id).getLeft()) + ":" + key(((PairPool.Id) id).getRight());
		return String.valueOf(((SimplePool.Id) id).getKey());
	}

	public Component getPane() {
		return pane;
	}

	public Query getQuery() {
		// Without an element there is no query. Both conditions are needed to tell apart equal
		// keys from different pools.
		if (object == null)
			return null;
		return Queries.and(
				Queries.isEqual(OmeaFunctions.attribute(history, "objectPool"), OmeaFunctions.fixed(object.getPool().getId())),
				Queries.isEqual(OmeaFunctions.attribute(history, "objectID"), OmeaFunctions.fixed(key(object))));
	}

	public void clear() {
		setObject(null);
	}
}
