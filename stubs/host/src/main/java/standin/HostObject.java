// Stand-in for the host program's UDD objects: a class name, properties and ordered children,
// with the cached index and child count that bean.UDDObjectTreeModel reads. Adding or removing a
// child fires ObjectChildAdded or ObjectChildRemoved, on the host thread, to the enabled UDD
// listeners on this object; the event is an object whose Source and Child are parent and child.
package standin;

import com.mathworks.jmi.bean.UDDObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostObject implements UDDObject {
    private final String fClassName;
    private final Map<String, Object> fProperties = new ConcurrentHashMap<>();
    private final List<HostObject> fChildren = new CopyOnWriteArrayList<>();
    private volatile HostObject fParent;
    private volatile int fIndex;
    private volatile int fChildCount;
    private volatile boolean fDirty = true;

    public HostObject(String className) {
        fClassName = className;
    }

    public void add(HostObject child) {
        child.fParent = this;
        child.fIndex = fChildren.size();
        fChildren.add(child);
        fire("ObjectChildAdded", child);
    }

    public void remove(HostObject child) {
        fChildren.remove(child);
        child.fParent = null;
        // The host renumbers the children that stay, so their cached indices remain true.
        for (HostObject c : fChildren)
            c.updateIndex();
        fire("ObjectChildRemoved", child);
    }

    private void fire(String event, HostObject child) {
        HostObject data = new HostObject(event);
        data.fProperties.put("Source", this);
        data.fProperties.put("Child", child);
        Host.post(() -> Host.fireUDD(this, event, data));
    }

    public Object getPropertyValue(String name) {
        return fProperties.get(name);
    }

    public void updateChildCount() {
        fChildCount = fChildren.size();
        fDirty = false;
    }

    public void setDirtyFlag() {
        fDirty = true;
    }

    public void updateIndex() {
        HostObject parent = fParent;
        if (parent != null)
            fIndex = parent.fChildren.indexOf(this);
    }

    public int getIndex() {
        return fIndex;
    }

    public Object firstDown() {
        return fChildren.isEmpty() ? null : fChildren.get(0);
    }

    public Object right() {
        HostObject parent = fParent;
        if (parent == null)
            return null;
        int i = parent.fChildren.indexOf(this) + 1;
        return i > 0 && i < parent.fChildren.size() ? parent.fChildren.get(i) : null;
    }

    public Object up() {
        return fParent;
    }

    public UDDObject getChildAt(int index) {
        return fChildren.get(index);
    }

    public int getChildCount() {
        if (fDirty)
            updateChildCount();
        return fChildCount;
    }

    public int getIndexOfChild(UDDObject child) {
        return fChildren.indexOf(child);
    }

    public String getClassName() {
        return fClassName;
    }

    public boolean isLeaf() {
        return fChildren.isEmpty();
    }
}
