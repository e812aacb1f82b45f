/* Stand-in for the host framework: the executor of one prepared statement. */
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/** Executes one prepared statement with parameter rows. */
public interface IQueryExecutor
{
    /** Cancels a running execute. */
    void cancelExecute() throws ErrorException;

    /** Clears a cancel so the executor can run again. */
    void clearCancel();

    /** Drops parameter data pushed so far. */
    void clearPushedParamData() throws ErrorException;

    /** Releases the executor. */
    void close();

    /** Executes with the parameter rows of the contexts. */
    void execute(ExecutionContexts contexts, IWarningListener listener) throws BadDefaultParamException,
        ParsingException, ExecutingException, ErrorException, OperationCanceledException;

    /** Ends the pushing of parameter data. */
    void finalizePushedParamData() throws ErrorException;

    /** @return the metadata of the parameters. */
    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    /** @return the number of parameters. */
    int getNumParams() throws ErrorException;

    /** @return the results of the last execute, or the shape of its results before one. */
    IResults getResults() throws ErrorException;

    /** Pushes one piece of a parameter's data for a parameter set. */
    void pushParamData(int paramSetIndex, ParameterInputValue value) throws BadDefaultParamException, ErrorException;

    /** Tells the types the host maps the parameters to. */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes) throws ErrorException;
}
