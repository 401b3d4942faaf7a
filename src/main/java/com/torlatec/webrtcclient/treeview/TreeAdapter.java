/*
 * Builds Android views for a TreeView hierarchy. getView puts the root's first-level nodes in a
 * vertical layout inside a ScrollView. Each node becomes a wrapper holding its renderer's view
 * above a child container whose visibility follows the node's expanded flag. Nodes without a
 * renderer get one created by reflection from the configured class. addNode keeps the built views
 * in step with the model once getView has run. The style, renderer class and listener only affect
 * views built after they are set.
 */
package com.torlatec.webrtcclient.treeview;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Constructor;

/** A click on a node shows or hides its children, then is reported to the listener. */
public class TreeAdapter {

    private final Context context;
    private final TreeView root;
    /**
     * 0 means no style; any other value is applied as both the theme and the default style of
     * every child container.
     */
    private int containerStyle;
    private Class<? extends TreeView.TreeNodeRenderer> rendererClass;
    private TreeView.TreeViewListener listener;
    /**
     * Cached outer view; null until getView first runs.
     */
    private ScrollView treeView;

    public TreeAdapter(Context context, TreeView root) {
        this.context = context;
        this.root = root;
    }

    public void setContainerStyle(int styleId) {
        this.containerStyle = styleId;
    }

    /** For nodes added without one; created through (Context), or (outer, Context) for an inner class. */
    public void setRendererClass(Class<? extends TreeView.TreeNodeRenderer> rendererClass) {
        this.rendererClass = rendererClass;
    }

    public void setTreeViewListener(TreeView.TreeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Before getView runs the parent has no container, so only the model changes and the child is
     * built later with the rest. After that the new node's view is appended at once.
     */
    public void addNode(TreeView parent, TreeView node) {
        parent.addChild(node);
        if (parent.childContainer != null) {
            parent.childContainer.addView(buildNodeView(node));
        }
    }

    /** Built on the first call. */
    public View getView() {
        if (treeView == null) {
            LinearLayout items = new LinearLayout(context);
            items.setOrientation(LinearLayout.VERTICAL);
            // Giving the root a RootRenderer and the items layout as its childContainer lets
            // addNode, with the root as parent, append first-level nodes the same way as deeper
            // ones.
            root.setRenderer(new RootRenderer(context, items));
            root.childContainer = items;
            for (TreeView child : root.getChildren()) {
                items.addView(buildNodeView(child));
            }
            treeView = new ScrollView(context);
            treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The items take the full width but only the height of their content, so the
            // ScrollView can scroll them once they outgrow the screen.
            treeView.addView(items, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return treeView;
    }

    /**
     * Recursive: builds this node and all its descendants, expanded or not, so toggle only has to
     * flip visibility. A node that already has a renderer keeps it and reuses that renderer's
     * cached view.
     */
    private View buildNodeView(final TreeView node) {
        if (node.getRenderer() == null) {
            node.setRenderer(newRenderer());
        }
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        View nodeView = node.getRenderer().getView();
        nodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(node);
            }
        });
        wrapper.addView(nodeView);

        // The four-argument constructor applies containerStyle as the default style, and the
        // themed context lets that style's theme attributes resolve.
        LinearLayout children = containerStyle != 0
                ? new LinearLayout(new ContextThemeWrapper(context, containerStyle), null, 0, containerStyle)
                : new LinearLayout(context);
        children.setOrientation(LinearLayout.VERTICAL);
        // Collapsed nodes start GONE, so their children take no space until expanded.
        children.setVisibility(node.expanded ? View.VISIBLE : View.GONE);
        // Recorded so that toggle and addNode can reach this container later.
        node.childContainer = children;
        for (TreeView child : node.getChildren()) {
            children.addView(buildNodeView(child));
        }
        wrapper.addView(children);
        return wrapper;
    }

    /** A listener that adds children to a node it has just expanded sees them shown at once. */
    private void toggle(TreeView node) {
        // The state is flipped before the listener is notified, so the listener sees the new
        // expanded value.
        node.expanded = !node.expanded;
        node.childContainer.setVisibility(node.expanded ? View.VISIBLE : View.GONE);
        node.getRenderer().setExpandedIndicator(node.expanded);
        if (listener != null) {
            listener.onNodeClick(node, node.getValue());
        }
    }

    /** The root is not drawn; its view is the layout of the first level. */
    private static class RootRenderer extends TreeView.TreeNodeRenderer<Object> {
        private final LinearLayout items;

        RootRenderer(Context context, LinearLayout items) {
            super(context);
            this.items = items;
        }

        @Override
        public View createNodeView(TreeView node, Object value) {
            return items;
        }
    }

    /**
     * Tries each declared constructor in turn. It accepts one parameter that takes the context, or
     * two parameters that both take it; the second form fits an inner class declared in the
     * context's own class, such as an Activity.
     */
    private TreeView.TreeNodeRenderer newRenderer() {
        if (rendererClass == null) {
            throw new IllegalStateException("no renderer set for a tree node");
        }
        try {
            for (Constructor<?> constructor : rendererClass.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                // Lets private or package-private constructors of nested renderer classes be
                // called.
                constructor.setAccessible(true);
                if (types.length == 1 && types[0].isInstance(context)) {
                    return (TreeView.TreeNodeRenderer) constructor.newInstance(context);
                }
                if (types.length == 2 && types[0].isInstance(context) && types[1].isInstance(context)) {
                    return (TreeView.TreeNodeRenderer) constructor.newInstance(context, context);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflective failures such as an exception inside the constructor are rethrown
            // unchecked, keeping the cause.
            throw new IllegalStateException("cannot create " + rendererClass.getName(), e);
        }
        // Reached when no declared constructor matches either parameter shape.
        throw new IllegalStateException(rendererClass.getName() + " has no (Context) constructor");
    }
}
