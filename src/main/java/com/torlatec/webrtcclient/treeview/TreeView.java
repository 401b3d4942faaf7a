package com.torlatec.webrtcclient.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlatec.webrtcclient.contact.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree shown by TreeAdapter. A node holds the caller's value, its renderer, its
 * children in the order they were added and, for person nodes, the contact with its selected and
 * disabled flags.
 */
public class TreeView {

    private final Object value;
    private TreeView parent;
    private final List<TreeView> children = new ArrayList<>();
    private TreeNodeRenderer renderer;
    private Contact contact;
    private boolean selected;
    private boolean disabled;
    /**
     * Set and read by TreeAdapter: whether the children are shown, and the layout that holds
     * their views once this node's view is built.
     */
    boolean expanded;
    ViewGroup childContainer;

    public TreeView(Object value) {
        this.value = value;
    }

    /**
     * Creates the invisible top node; its children are the first level of the tree.
     */
    public static TreeView createRoot() {
        TreeView root = new TreeView(null);
        root.expanded = true;
        return root;
    }

    public TreeView setRenderer(TreeNodeRenderer renderer) {
        this.renderer = renderer;
        renderer.node = this;
        return this;
    }

    public TreeNodeRenderer getRenderer() {
        return renderer;
    }

    public Object getValue() {
        return value;
    }

    public TreeView getParent() {
        return parent;
    }

    public List<TreeView> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    void addChild(TreeView child) {
        child.parent = this;
        children.add(child);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Builds the view of one node from its value. The view is created once, on the first
     * getView().
     */
    public abstract static class TreeNodeRenderer<T> {
        protected final Context context;
        private TreeView node;
        private View view;

        public TreeNodeRenderer(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeView node, T value);

        /**
         * Called by TreeAdapter when the node is expanded or collapsed. By default the node's view
         * is marked activated while expanded, so state-list drawables can show it.
         */
        public void setExpandedIndicator(boolean expanded) {
            getView().setActivated(expanded);
        }

        @SuppressWarnings("unchecked")
        public View getView() {
            if (view == null) {
                view = createNodeView(node, (T) node.getValue());
            }
            return view;
        }
    }

    public interface TreeViewListener {
        void onNodeClick(TreeView node, Object value);
    }
}
