/*
 * Starts a Spring context that scans the whole package tree with AspectJ proxying on, and adds a
 * mutable set of role names as a bean. `main` fills that set from the command-line arguments and
 * then calls four `Payroll` methods by reflection. For each call it prints either the return value
 * or the exception that the call threw.
 */
package net.java.dev.teltalor.example;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

//Example application: finds the interceptor by component scan and hands in the current user's roles
@Configuration
@EnableAspectJAutoProxy
@ComponentScan("net.java.dev.teltalor")
public class Example {
	/**
	 * The set starts empty, so a run with no arguments has no roles; callers fill it after
	 * startup, and `Payroll` is never given it directly.
	 */
	@Bean
	public Set<String> currentUserRoles() {
		return new HashSet<String>();
	}

	//Calls each Payroll method with the arguments as the user's roles
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
		((Set<String>) context.getBean("currentUserRoles")).addAll(Arrays.asList(args));
		// Taken from the context rather than built with `new`, so calls pass through any aspect
		// proxy.
		Payroll payroll = context.getBean(Payroll.class);
		for (String name : new String[] { "rates", "payslip", "raise", "purge" }) {
			try {
				System.out.println(name + ": " + Payroll.class.getMethod(name).invoke(payroll));
			} catch (InvocationTargetException e) {
				// Reflection wraps whatever the method threw, so `getCause` prints the real
				// exception, such as a refusal for `purge`.
				System.out.println(name + ": " + e.getCause());
			}
		}
		context.close();
	}
}
