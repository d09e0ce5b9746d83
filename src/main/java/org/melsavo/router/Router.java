/*
 * Dispatches requests through an ordered list of middleware, where each one continues the chain by
 * calling the next callback it is given. router mounts a middleware under a path prefix and
 * rewrites the context's baseUrl and path for it. endpoint matches the method and path and ends
 * the chain. Handlers registered with param run on the matched parameters before the mounted
 * middleware or endpoint runs. The path, baseUrl and params values travel as context attributes.
 */
package org.melsavo.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.melsavo.http.HttpVerb;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Router implements Middleware {  
  private static Logger logger = LoggerFactory.getLogger(Router.class);
  
  /**
   * Shared with subclasses; App fills it during construction, and listen() reads the server host
   * and port from it.
   */
  protected Properties properties;
  
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
  
  public Properties getProperties() {
    return properties;
  }
  
  @Override
  public void run (AppHttpContext ctx, AppNextMiddlewareHandler next) {
    // An empty list goes straight to next, which gives the same result as runMiddleware finding
    // index 0 out of range.
    if(usedMiddleware.size() == 0) {
      next.handle();
      return;
    }
    
    runMiddleware(ctx, 0, next);
  }
  
  /**
   * Each middleware receives a callback that runs the entry at index+1, so one that never calls
   * next skips all later middleware and last. Every step nests on the call stack, so the stack
   * grows with the length of the list.
   */
  private void runMiddleware(AppHttpContext ctx, int middlewareIndex, AppNextMiddlewareHandler last) {
    if(middlewareIndex >= usedMiddleware.size()) {
      last.handle();
      return;
    }
    
    Middleware middleware = usedMiddleware.get(middlewareIndex);
    
    middleware.run(ctx, () -> {
      runMiddleware(ctx, middlewareIndex + 1, last);
    });
  }
  
  /**
   * Registration order is matching order: the first endpoint that matches ends the request.
   */
  private List<Middleware> usedMiddleware =  new ArrayList<Middleware>();
  
  public void use(Middleware... middlewares) {
    usedMiddleware.addAll(Arrays.asList(middlewares));
  }
  
  public Middleware router(String path, Middleware middleware) {
    // Built with end(false), unlike endpoint; the end offset of the match decides where the path
    // is split for the mounted middleware.
    RouteMatcher routeMatcher = RouteMatcher.Builder.createWithPath(path).end(false).build();
    
    logger.debug("ROUTER: {}", path);
    
    return (ctx, next) -> {
      RouteMatch routeMatch = routeMatcher.match(ctx.getPath());
      if(routeMatch != null) {
        logger.debug("Matched: ROUTER @ {} with params:", routeMatcher.getPathMatcher().getPattern());
        RouteParams routeParams = routeMatch.getParams();
        for(Object key : routeParams.keys()) {
          logger.debug("\t{}: {}", key, routeParams.getAll(key));
        }
        
        AppHttpContext tmpCtx = ctx.createTemporaryContext();
        
        tmpCtx.setAttribute("params", routeParams);        
        processParams(tmpCtx, routeMatch.getParams());

        // Relies on a "path" attribute being present; baseUrl is absent at the top level and is
        // treated as empty.
        String currentPath = (String)tmpCtx.getAttribute("path");
        String currentBaseUrl = (String)tmpCtx.getAttribute("baseUrl");
        if(currentBaseUrl == null) {
          currentBaseUrl = "";
        }

        // Example: baseUrl "" and path "/api/users/5" with a match ending at offset 4 give baseUrl
        // "/api" and path "/users/5"; the path "/api" alone leaves an empty rest, which becomes
        // "/".
        String subBaseUrl = currentBaseUrl + currentPath.substring(0, routeMatch.getMatcher().end());
        if(subBaseUrl.endsWith("/")) {
          subBaseUrl = subBaseUrl.substring(0, subBaseUrl.length() - 1);
        }
        
        String subPath = currentPath.substring(routeMatch.getMatcher().end());
        if(subPath.length() == 0) {
          subPath = "/";
        }

        tmpCtx.setAttribute("baseUrl", subBaseUrl);
        tmpCtx.setAttribute("path", subPath);
        tmpCtx.setAttribute("originalUrl", subBaseUrl + subPath);

        logger.debug("--> baseUrl={} path={} ", subBaseUrl, subPath);
        // The mounted middleware gets the outer next, so if nothing inside it handles the request,
        // the outer chain continues.
        middleware.run(tmpCtx, next);        
        logger.debug("<-- baseUrl={} path={} ", currentBaseUrl, currentPath);
      } else {
        next.handle();        
      }      
    };
  }
  
  public void route(String path, Middleware middleware) {
    use(router(path, middleware));
  }

  public Middleware endpoint(String method, String path, EndpointMiddleware middleware) {
    RouteMatcher routeMatcher = RouteMatcher.Builder.createWithPath(path).build();

    logger.debug("ENPOINT: {} @ {}", (method != null) ? method : "ALL", path);
    
    return (ctx, next) -> {
      // A null method matches every verb; otherwise the comparison ignores case, so "get" matches
      // GET.
      if(method == null || method.equalsIgnoreCase(ctx.getMethod())) {        
        RouteMatch routeMatch = routeMatcher.match(ctx.getPath());
        
        if(routeMatch != null) {
          logger.debug("Matched: {} @ {} with params:", ((method != null) ? method : "ALL"), routeMatcher.getPathMatcher().getPattern());
          RouteParams routeParams = routeMatch.getParams();
          for(Object key : routeParams.keys()) {
            logger.debug("\t{}: {}", key, routeParams.getAll(key));
          }
          
          AppHttpContext tmpCtx = ctx.createTemporaryContext();
          
          tmpCtx.setAttribute("params", routeParams);
          processParams(tmpCtx, routeMatch.getParams());          
          // The endpoint gets no next, and the return skips the call below, so a match ends the
          // chain for this request.
          middleware.run(tmpCtx);
          
          return;
        }
      }

      logger.trace("Did not match: {} @ {}",  ((method != null) ? method : "ALL"),  routeMatcher);
      // A wrong method or path falls through to the next middleware.
      next.handle();
    };
  }
  
  public void all(String path, EndpointMiddleware middleware) {
    use(endpoint(null, path, middleware));
  }
  
  public void get(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.GET.value(), path, middleware));
  }
  
  public void post(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.POST.value(), path, middleware));
  }
  
  public void put(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.PUT.value(), path, middleware));
  }

  public void patch(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.PATCH.value(), path, middleware));
  }

  public void delete(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.DELETE.value(), path, middleware));
  }

  public void head(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.HEAD.value(), path, middleware));
  }

  public void options(String path, EndpointMiddleware middleware) {
    use(endpoint(HttpVerb.OPTIONS.value(), path, middleware));
  }
  
  /**
   * Holds parameter names in the order they were first registered, while the map below keeps each
   * name's handlers in the order they were added.
   */
  private List<String> registeredParameters = new ArrayList<String>();
  private Map<String, List<ParamMiddleware>> registeredParametersMapping = new HashMap<String, List<ParamMiddleware>>(); 
  
  public void param(String parameter, ParamMiddleware paramMiddleware) {
    // Calling this again with the same name adds another handler to the same list and does not
    // replace the earlier one.
    List<ParamMiddleware> registeredParamMiddlewares = registeredParametersMapping.get(parameter);
    if(registeredParamMiddlewares == null) {
      registeredParamMiddlewares = new ArrayList<ParamMiddleware>();
      registeredParametersMapping.put(parameter, registeredParamMiddlewares);
      registeredParameters.add(parameter);
      logger.debug("PARAM: {}", parameter);
    }
    
    registeredParamMiddlewares.add(paramMiddleware);
  }
  
  
  private void runParamMiddleware(AppHttpContext ctx, RouteParams params, Object paramId, int paramMiddlewareIndex) {
    List<ParamMiddleware> registeredParametersForName = registeredParametersMapping.get(paramId);
    
    // No param middleware registered for this parameter
    if(registeredParametersForName == null || paramMiddlewareIndex >= registeredParametersForName.size()) {
      return;
    }
    
    ParamMiddleware paramMiddleware = registeredParametersForName.get(paramMiddlewareIndex);
    
    // The handler gets the parameter's last value; if it does not call next, the remaining
    // handlers for this name are skipped, but processParams still goes on to the other parameters.
    paramMiddleware.run(ctx, 
      () -> runParamMiddleware(ctx, params, paramId, paramMiddlewareIndex + 1),
      params.getLast(paramId));
    
  }
  
  private void processParams(AppHttpContext ctx, RouteParams params) {    
    // Kept as a context attribute so that repeated calls that see the same set run each parameter
    // name's handlers at most once.
    @SuppressWarnings("unchecked")
    Set<Object> processedParametersMapping = (Set<Object>)ctx.getAttribute("_processedParametersMapping");
    
    if(processedParametersMapping == null) {
      processedParametersMapping = new HashSet<Object>();
      ctx.setAttribute("_processedParametersMapping", processedParametersMapping);
    }    
    
    for(Object paramId : params.keys()) {
      if(!processedParametersMapping.contains(paramId)) {
        // The name is marked before its handlers run, so a nested call on the same context made
        // during them will skip it.
        processedParametersMapping.add(paramId);
        logger.debug("Processing param: {}", paramId);
        runParamMiddleware(ctx, params, paramId, 0);
      }
    }
  }
  
}
