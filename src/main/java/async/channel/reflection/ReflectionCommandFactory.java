/*
 * Maps an HTTP method and request URI to a reflection command. An optional trailing /html segment
 * is stripped first and selects an HTML data table instead of the plain one. The remaining path is
 * then tested against an ordered chain of regular expressions, and the first pattern whose method
 * also fits decides the command. Every command receives the stripped URI, the shared id map and
 * the chosen data table, and null is returned when nothing matches.
 */
package async.channel.reflection;

import async.channel.reflection.commands.ClientCommand;
import async.channel.reflection.commands.ClientListCommand;
import async.channel.reflection.commands.CloseRouteConnectionCommand;
import async.channel.reflection.commands.GetLoggingLevelCommand;
import async.channel.reflection.commands.GetPackageLoggingLevelCommand;
import async.channel.reflection.commands.GlobalConnectionListCommand;
import async.channel.reflection.commands.HistoryConnectionListCommand;
import async.channel.reflection.commands.ProxyCommand;
import async.channel.reflection.commands.ReflectionCommand;
import async.channel.reflection.commands.RouteCommand;
import async.channel.reflection.commands.RouteConnectionListCommand;
import async.channel.reflection.commands.RouteListCommand;
import async.channel.reflection.commands.ServiceCommand;
import async.channel.reflection.commands.ServiceListCommand;
import async.channel.reflection.commands.SetLoggingLevelCommand;
import async.channel.reflection.commands.SetPackageLoggingLevelCommand;
import async.channel.reflection.commands.StartRouteCommand;
import async.channel.reflection.commands.StartServiceCommand;
import async.channel.reflection.commands.StopRouteCommand;
import async.channel.reflection.commands.StopServiceCommand;
import async.channel.reflection.output.HTMLReflectionDataTable;
import async.channel.reflection.output.ReflectionDataTable;

import java.util.Map;

/**
 * Factory class used by the Reflection service to instantiate command objects 
 * to handle a GET/PUT/DELETE request.  Determines which
 * command to use based on the URI and method of the HTTP request. 
 */
public class ReflectionCommandFactory {

    /**
     * Create a reflection command based on the HTTP request. 
     * Determine which command is needed to execute a request based on
     * the URI string and the method and proceed to instantiate it.
     * 
     * @param uri the request URI
     * @param method the HTTP method
     * @param idMap the configuration id map passed to the command
     * @return Reflection command matching the HTTP URI/method, null if none is
     * found
     */
    public static ReflectionCommand createCommand(String uri, String method, Map<String, Object> idMap){
        ReflectionCommand cmd = null;
        String requestURI = uri;
        ReflectionDataTable dataTable = null;
        
        // The (?i) flag only affects what follows it, so the suffix html matches in any case, e.g.
        // /route/HTML or /route/Html/; uri must not be null, since matches is called on it
        // directly.
        if(requestURI.matches(".*/(?i)html/?")){
            dataTable = new HTMLReflectionDataTable();
            // replaceAll removes every occurrence, not only the suffix: /route/html becomes
            // /route, and a bare /html or /html/ becomes the empty string, which the next test
            // treats as the root.
            if(requestURI.endsWith("/")){
                requestURI = requestURI.replaceAll("(?i)/html/", "");
            }else{
                requestURI = requestURI.replaceAll("(?i)/html", "");
            }
        }else{
            dataTable = new ReflectionDataTable();
        }
        
        // The pattern /? accepts both the empty path and a single slash, so the root and a
        // stripped /html both reach the proxy command on GET.
        if (requestURI.matches("/?") && method.equalsIgnoreCase("GET")) {
            cmd = new ProxyCommand(requestURI, idMap, dataTable);
        }else if(requestURI.matches("/?(?i)route/?")){
            cmd = new RouteListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)service/?") && method.equalsIgnoreCase("GET")) {
            cmd = new ServiceListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)client/?") && method.equalsIgnoreCase("GET")) {
            cmd = new ClientListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)connection/?") && method.equalsIgnoreCase("GET")) {
            cmd = new GlobalConnectionListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)connection/history/?") && method.equalsIgnoreCase("GET")) {
            cmd = new HistoryConnectionListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)route/.+/connection/?") && method.equalsIgnoreCase("GET")) {
            cmd = new RouteConnectionListCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)route/.+/connection/.+/?") && method.equalsIgnoreCase("DELETE")) {
            cmd = new CloseRouteConnectionCommand(requestURI, idMap, dataTable);    
        }else if (requestURI.matches("/?(?i)route/.+/?") && method.equalsIgnoreCase("GET")) {
            cmd = new RouteCommand(requestURI, idMap, dataTable);    
        }else if (requestURI.matches("/?(?i)route/.+/?") && method.equalsIgnoreCase("DELETE")) {
            cmd = new StopRouteCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)route/.+/?") && method.equalsIgnoreCase("PUT")) {
            cmd = new StartRouteCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)service/.+/?") && method.equalsIgnoreCase("GET")) {
            cmd = new ServiceCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)service/.+/?") && method.equalsIgnoreCase("DELETE")) {
            cmd = new StopServiceCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)service/.+/?") && method.equalsIgnoreCase("PUT")) {
            cmd = new StartServiceCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)client/.+/?")) {
            cmd = new ClientCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)logging/level/.+/?") && method.equalsIgnoreCase("PUT")) {
            cmd = new SetLoggingLevelCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)logging/level/?") && method.equalsIgnoreCase("GET")) {
            cmd = new GetLoggingLevelCommand(requestURI, idMap, dataTable);  
        }else if (requestURI.matches("/?(?i)logging/.+/level/.+/?") && method.equalsIgnoreCase("PUT")) {
            cmd = new SetPackageLoggingLevelCommand(requestURI, idMap, dataTable);
        }else if (requestURI.matches("/?(?i)logging/.+/level/?") && method.equalsIgnoreCase("GET")) {
            cmd = new GetPackageLoggingLevelCommand(requestURI, idMap, dataTable);
        }
        
        // Null means no pattern and method pair matched; the reflection executor answers it with a
        // 404 error report.
        return cmd;
    }
    
}
