/*
 * Wraps a target in a dynamic proxy for one interface so chosen methods run on the given executor
 * and fail after timewait milliseconds (60000 by default). bind stores the target and name set in
 * this handler, which every proxy it returns shares, and returns the proxy. invoke then runs
 * unchosen names directly and the rest through a Future.
 */
package cn.com.telberio.b2bic.sign;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeLimitProxy implements InvocationHandler {

	private ExecutorService service;
	//超时时间
	private long timewait = 60 * 1000;
	private Object target;
	private Set methodNames;
	public TimeLimitProxy(ExecutorService service) {
		super();
		this.service = service;
	}
	public Object bind(Object target, Class clz, Set<String> methodNames) {
		this.target = target;
		this.methodNames = methodNames;
		return Proxy.newProxyInstance(target.getClass().getClassLoader(), new Class[] { clz }, this);
	}
	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		// A null set times every method. A non-null set sends other names straight to the target
		// on the caller's thread, unwrapping the target's own exception.
		if(methodNames != null && !methodNames.contains(method.getName())){
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}			
		Future<Object> future = service.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				return method.invoke(target, args);
			}

		});
		try {
			return future.get(timewait, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread, and the caller receives the
			// TimeoutException itself.
			future.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			//抛出目标方法自身的异常
			Throwable cause = e.getCause();
			throw cause instanceof InvocationTargetException ? cause.getCause() : cause;
		}
	}
	public Set getMethodNames() {
		return methodNames;
	}
	public void setMethodNames(Set methodNames) {
		this.methodNames = methodNames;
	}
	public long getTimewait() {
		return timewait;
	}
	public void setTimewait(long timewait) {
		this.timewait = timewait;
	}
}
