/*
 * Tree node model holding a fixed value, a parent link and an ordered child list, plus an optional
 * contact and selected and disabled flags for callers. Each node has at most one renderer at a
 * time, and the renderer creates and caches the node's view lazily from the value. Children are
 * added through the package-private addChild, which TreeAdapter.addNode calls while also updating
 * built views.
 */
package com.torlatec.webrtcclient.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlatec.webrtcclient.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class TreeView {

    /**
     * Null for the root; it is passed unchanged to the renderer and to the click listener.
     */
    private final Object value;
    private TreeView parent;
    private final List<TreeView> children = new ArrayList<>();
    private TreeNodeRenderer renderer;
    private Contact contact;
    private boolean selected;
    private boolean disabled;
    /** Set and read by TreeAdapter; childContainer exists once this node's view is built. */
    boolean expanded;
    ViewGroup childContainer;

    /**
     * New nodes start collapsed, because expanded defaults to false.
     */
    public TreeView(Object value) {
        this.value = value;
    }

    /** The invisible top node; its children are the first level. */
    public static TreeView createRoot() {
        TreeView root = new TreeView(null);
        root.expanded = true;
        return root;
    }

    /**
     * Also links the renderer back to this node, which its getView needs. The renderer must not be
     * null, and replacing it leaves the old renderer still pointing here.
     */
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

    /**
     * Returns the live list rather than a copy; adding through it skips the parent link and any
     * built view.
     */
    public List<TreeView> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Sets the parent link before appending, so a node added here always knows its parent.
     */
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

    /** The view is created once, on the first getView(). */
    public abstract static class TreeNodeRenderer<T> {
        protected final Context context;
        /**
         * Set by TreeView.setRenderer; getView needs it, so a renderer must be attached to a node
         * before its view is requested.
         */
        private TreeView node;
        private View view;

        public TreeNodeRenderer(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeView node, T value);

        /** By default marks the view activated while expanded, for state-list drawables. */
        public void setExpandedIndicator(boolean expanded) {
            getView().setActivated(expanded);
        }

        @SuppressWarnings("unchecked")
        public View getView() {
            if (view == null) {
                // The cast is unchecked, so a value whose type does not match T fails with a
                // ClassCastException only when createNodeView is called.
                view = createNodeView(node, (T) node.getValue());
            }
            return view;
        }
    }

    public interface TreeViewListener {
        void onNodeClick(TreeView node, Object value);
    }
}
