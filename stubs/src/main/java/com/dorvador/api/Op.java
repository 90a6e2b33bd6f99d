package com.dorvador.api;

/**
 * Stand-in for the licensed OFD engine: one operation that {@link API#call} runs on its document.
 */
public abstract class Op {

    /**
     * @param doc   the document of the API handle
     * @param input the call's input, or null
     * @return the call's result
     */
    protected abstract Object run(Doc doc, Object input) throws Exception;
}
