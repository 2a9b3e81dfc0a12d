// Stands in for the China Telecom account SDK, which can't be had: gets a request's answer as JSON text.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String json);
}
