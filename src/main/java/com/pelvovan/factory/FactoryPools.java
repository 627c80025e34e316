/*
 * Builds object pools that call a Factory when empty and run a Resetter on each instance before it
 * goes back. Instances that implement Poolable have their StateVerifier in-pool flag cleared on
 * acquire and set on release. Pools for Poolable types use a shared no-op resetter; list pools
 * clear each list on release and hold 20 lists by default.
 */
package com.pelvovan.factory;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * One shared do-nothing resetter serves every type because it never touches its argument,
     * which lets defaultResetter cast it to any type.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new FactoryPools.Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    /**
     * Backed by Pools.SynchronizedPool, whose acquire and release lock, so it can be shared across
     * threads; size caps how many released instances are kept.
     */
    public static  <T extends FactoryPools.Poolable> Pools.Pool<T> createSynchronizedPool(int size, FactoryPools.Factory<T> factory) {
        return withDefaultResetter(new Pools.SynchronizedPool(size), factory);
    }

    /**
     * Backed by Pools.SimplePool, which does no locking, for use from a single thread.
     */
    public static  <T extends FactoryPools.Poolable> Pools.Pool<T> createSimplePool(int size, FactoryPools.Factory<T> factory) {
        return withDefaultResetter(new Pools.SimplePool(size), factory);
    }

    public static  <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    /**
     * Each list is cleared on release, so a reused list starts empty; at most maxSize released
     * lists are kept.
     */
    public static  <T> Pools.Pool<List<T>> createListPool(int maxSize) {
        return newPool(new Pools.SimplePool(maxSize), new FactoryPools.Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList();
            }
        }, new FactoryPools.Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                list.clear();
            }
        });
    }

    private static  <T extends FactoryPools.Poolable> Pools.Pool<T> withDefaultResetter(Pools.Pool<T> pool, FactoryPools.Factory<T> factory) {
        return newPool(pool, factory, FactoryPools.<T>defaultResetter());
    }

    private static  <T> Pools.Pool<T> newPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
        return new FactoryPools.ResettingPool(pool, factory, resetter);
    }

    private static <T> FactoryPools.Resetter<T> defaultResetter() {
        return (FactoryPools.Resetter<T>) NO_OP_RESETTER;
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T item);
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final FactoryPools.Factory<T> factory;
        private final FactoryPools.Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        // Takes an instance from the pool, creating a new one when the pool is empty.
        @Override
        public T acquire() {
            // The backing pool returns null when it holds nothing, and only then is a new instance
            // created.
            Object result = this.pool.acquire();
            if (result == null) {
                result = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }

            // Clears the in-pool flag on every instance handed out, whether reused or new.
            if (result instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)result).getVerifier().setInPool(false);
            }

            return (T)result;
        }

        // Resets the instance and hands it back to the pool.
        @Override
        public boolean release(T instance) {
            if (instance instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)instance).getVerifier().setInPool(true);
            }

            // The reset runs even when the backing pool is full; in that case release returns
            // false and the instance is not kept.
            this.resetter.reset(instance);
            return this.pool.release(instance);
        }
    }
}
