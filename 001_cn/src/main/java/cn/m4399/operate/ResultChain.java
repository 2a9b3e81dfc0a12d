/*
 * Runs an AlResult through an ordered list of ResultHandler objects, starting at index 0. Each
 * handler decides whether to pass a result, the same or a different one, to the next by calling
 * its ResultSink. A handler that never calls next ends the chain there, and going past the last
 * handler does nothing.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers in order; each one gets the result and a sink to the next one, or keeps the result.
 */
public class ResultChain<T> {
    private final List<ResultHandler<T>> handlers;

    private ResultChain(List<ResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    public void handle(@NonNull AlResult<T> result) {
        handleFrom(0, result);
    }

    /**
     * Each sink captures its own index, so one next call moves exactly one step, and the calls
     * nest inside the previous handler's handle.
     */
    private void handleFrom(final int index, @NonNull AlResult<T> result) {
        if (index < handlers.size()) {
            handlers.get(index).handle(result, new ResultSink<T>() {
                @Override
                public void next(@NonNull AlResult<T> next) {
                    handleFrom(index + 1, next);
                }
            });
        }
    }

    public static class ChainBuilder<T> {
        private final List<ResultHandler<T>> handlers = new ArrayList<>();

        public ChainBuilder<T> add(@NonNull ResultHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        public ResultChain<T> build() {
            // Copying the list means handlers added to the builder after build leave chains
            // already built unchanged.
            return new ResultChain<>(new ArrayList<>(handlers));
        }
    }
}
