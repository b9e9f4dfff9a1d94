/*
 * Calls a SOAP operation by name on a service known only by its WSDL address, passing one string
 * argument and returning the first result as a string. Each call builds a fresh dynamic client
 * from the WSDL, sets HTTP timeouts, invokes the operation and logs request and reply to standard
 * output. Any exception is printed and ends as an empty string, so an error and an empty reply
 * both come back as "".
 */
package com.ralnozo.oa.webService.client;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * WebService客户端，动态调用WebService
 */
public class MyClient {

    // wsdlUrl:wsdl的地址，method：要访问的方法，jsonStr：为方法传入的参数
    public static String request(String wsdlUrl, String method,String jsonStr) {

        System.out.println("--------------------------------------------------");
        System.out.println("wsdlUrl："+wsdlUrl);
        System.out.println("调用方法："+method);
        System.out.println("参数："+jsonStr);

        JaxWsDynamicClientFactory dcf = JaxWsDynamicClientFactory.newInstance();
        Object[] objects = null;

        try {

            // The WSDL is fetched here on every call, so each request costs an extra round trip.
            Client client = dcf.createClient(wsdlUrl);

            HTTPConduit conduit = (HTTPConduit) client.getConduit();
            HTTPClientPolicy policy = new HTTPClientPolicy();
            // Connect timeout 3000 ms and receive timeout 5000 ms: a reply slower than 5 s lands
            // in the catch below; chunking off sends each request body in one piece.
            policy.setConnectionTimeout(3000);
            policy.setAllowChunking(false);
            policy.setReceiveTimeout(5000);
            conduit.setClient(policy);

            objects = client.invoke(method, jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = "";
        // Only objects[0] is used; a null array, an empty one or a null first element all give "".
        if (objects != null && objects.length > 0 && objects[0] != null) {
            result = String.valueOf(objects[0]);
        }

        System.out.println("返回值："+result);

        return result;
    }
}
