package com.brameto.utilities;

/**
 * A utility class used to check referential equality (reference match).
 */
public class ReferenceEqualityWrapper {
    /**
     * The target object wrapped in a ReferenceEqualityWrapper object.
     */
    private final Object m_wrappedObj;

    /**
     * Public constructor.
     * @param wrappedObj a wrapped obj
     */
    public ReferenceEqualityWrapper(Object wrappedObj) {
        m_wrappedObj = wrappedObj;
    }

    /**
     * Get the wrapped object which is reference intended to be compared with another wrapped object.
     * @return target object wrapped in this object
     */
    public Object getWrappedObject() {
        return m_wrappedObj;
    }

    /**
     * Equality check for Object reference.
     * @param obj object to check the equality
     * @return true if desired obj is the referencing the same target as the wrapped object,
     *         false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if(!(obj instanceof ReferenceEqualityWrapper)) {
            return false;
        }
        final ReferenceEqualityWrapper other = (ReferenceEqualityWrapper)obj;

        // Uses == so wrappers are equal only when they hold the same instance, even if the
        // objects' own equals would match. Two null wrappers are equal.
        return other.getWrappedObject() == m_wrappedObj;
    }

    /**
     * Hashcode override for the underlying wrapped object.
     * @return identity hashcode of the underlying wrapped object, or 0 if the target is null
     */
    @Override
    public int hashCode() {
        // A null target hashes to 0 so hashCode never throws.
        if (m_wrappedObj == null) {
            return 0;
        } else {
            // Equal wrappers hold the same instance, so they always return the same hash, which
            // keeps this consistent with equals. The identity hash does not change with the
            // object's contents.
            return System.identityHashCode(m_wrappedObj);
        }
    }
}
