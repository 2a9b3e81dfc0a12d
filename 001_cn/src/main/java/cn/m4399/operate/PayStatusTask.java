/*
 * Checks a payment's status through a single GET to apiUrl. createTask supplies a RequestTask
 * whose call() runs the request and turns the reply into an AlResult, using statusParser for a
 * JSON body and fixed processing results otherwise. fetchResult hands back
 * statusParser.onTimeout().
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Check payment status
 */
public class PayStatusTask extends BaseTask {

    /**
     * Parses successful replies and supplies the timeout result.
     */
    private final PayStatusParser statusParser;

    public PayStatusTask(String api, PayStatusParser statusParser, AlListener<Void> listener) {
        super(listener);
        this.apiUrl = api;
        this.statusParser = statusParser;

        // Logs the task at construction.
        OperateRuntime.logger.v("======> {0}", toString());
    }

    @Override
    protected AlResult<Void> fetchResult() {
        return statusParser.onTimeout();
    }

    /**
     * Reads the attempts counter kept by BaseTask.
     */
    int getAttempts() {
        return attempts.get();
    }

    @Override
    protected Callable<AlResult<Void>> createTask() {
        return new RequestTask();
    }

    private class RequestTask implements Callable<AlResult<Void>> {

        private final Request request;

        /**
         * The request is built once per RequestTask, so repeated call() invocations reuse the same
         * request.
         */
        RequestTask() {
            this.request = Request.get().api(apiUrl).loggable(OperateRuntime.logger);
        }

        @Override
        public AlResult<Void> call() {
            AlResult<Void> response;

            Response res = request.execute();
            // Code 0 with a JSON body goes to the parser; code 0 with no body gives 185, and any
            // other code gives 188, both carrying the processing message.
            if (res.code() == 0) {
                JSONObject body = res.json();
                response = (body != null)
                        ? statusParser.parseResult(body)
                        : new AlResult<Void>(
                                185,
                                false,
                                Res.string("m4399_ope_pay_status_processing_details"));
            } else {
                response = new AlResult<Void>(
                        188,
                        false,
                        Res.string("m4399_ope_pay_status_processing_details"));
            }

            return response;
        }
    }
}
