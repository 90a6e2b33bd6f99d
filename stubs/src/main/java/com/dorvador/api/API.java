package com.dorvador.api;

import java.io.Closeable;

/**
 * Stand-in for the licensed OFD engine: a handle on one document, on which operations are called.
 */
public class API implements Closeable {
    private Doc doc;

    public API(Doc doc) {
        this.doc = doc;
    }

    public Object call(Op op) throws ApiException {
        return call(op, null);
    }

    /**
     * Runs the operation on this handle's document; any failure comes out as an ApiException.
     */
    public Object call(Op op, Object input) throws ApiException {
        if (doc == null) {
            throw new ApiException("API is closed");
        }
        try {
            return op.run(doc, input);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.toString());
        }
    }

    @Override
    public void close() {
        doc = null;
    }
}
