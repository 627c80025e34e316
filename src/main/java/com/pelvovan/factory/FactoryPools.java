package com.pelvovan.factory;

import android.support.v4.g.j;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    private static final Resetter<Object> NO_OP_RESETTER = new FactoryPools.Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    public static  <T extends FactoryPools.Poolable> j.a_2<T> createSynchronizedPool(int size, FactoryPools.Factory<T> factory) {
        return withDefaultResetter(new j.b(size), factory);
    }

    public static  <T extends FactoryPools.Poolable> j.a_2<T> createSimplePool(int size, FactoryPools.Factory<T> factory) {
        return withDefaultResetter(new j.c(size), factory);
    }

    public static  <T> j.a_2<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    public static  <T> j.a_2<List<T>> createListPool(int maxSize) {
        return newPool(new j.c(maxSize), new FactoryPools.Factory<List<T>>() {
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

    private static  <T extends FactoryPools.Poolable> j.a_2<T> withDefaultResetter(j.a_2<T> pool, FactoryPools.Factory<T> factory) {
        return newPool(pool, factory, FactoryPools.<T>defaultResetter());
    }

    private static  <T> j.a_2<T> newPool(j.a_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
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

    private static final class ResettingPool<T> implements j.a_2<T> {
        private final j.a_2<T> pool;
        private final FactoryPools.Factory<T> factory;
        private final FactoryPools.Resetter<T> resetter;

        ResettingPool(j.a_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        // Takes an instance from the pool, creating a new one when the pool is empty.
        @Override
        public T a() {
            Object result = this.pool.a();
            if (result == null) {
                result = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }

            if (result instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)result).getVerifier().setInPool(false);
            }

            return (T)result;
        }

        // Resets the instance and hands it back to the pool.
        @Override
        public boolean a(T instance) {
            if (instance instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)instance).getVerifier().setInPool(true);
            }

            this.resetter.reset(instance);
            return this.pool.a(instance);
        }
    }
}
