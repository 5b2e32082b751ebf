/*
 * Enforces the standard security annotations, as a Spring-managed AspectJ aspect, before calls to
 * matching public methods. The before-advice reads the method, its declaring type and that type's
 * package from the join point. It fetches the current user's role set from the bean factory, then
 * folds a permitted flag through the package, the class and the method, in that order. An
 * annotated level replaces the verdict of the coarser one, and an unannotated level passes it on.
 * setBeanFactory must have run before any advice fires.
 */
package net.java.dev.teltalor.security;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Set;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;

import net.java.dev.teltalor.annotation.Bean;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

@Aspect
@Bean
public class SecurityInterceptor implements BeanFactoryAware {
	/**
	 * Set through setBeanFactory and used on every advised call to look up the "currentUserRoles"
	 * bean.
	 */
	private BeanFactory beanFactory;

	//Intercept on all methods/classes annotated with javax.annotation.security.DenyAll
	@Pointcut("execution(@javax.annotation.security.DenyAll public * *(..)) || @within(javax.annotation.security.DenyAll)")
	public void denyAll() {
	}

	//Intercept on all methods/classes annotated with javax.annotation.security.PermitAll
	@Pointcut("execution(@javax.annotation.security.PermitAll public * *(..)) || @within(javax.annotation.security.PermitAll)")
	public void permitAll() {
	}

	//Intercept on all methods/classes annotated with javax.annotation.security.RolesAllowed
	@Pointcut("execution(@javax.annotation.security.RolesAllowed public * *(..)) || @within(javax.annotation.security.RolesAllowed)")
	public void rolesAllowed() {
	}

	@Before("denyAll() || permitAll() || rolesAllowed()")
	public void executionWithSecurity(JoinPoint jp) throws Throwable {
		Class<? extends Object> targetClass = null;
		Method targetMethod = null;
		Package targetPackage = null;
		// Only method signatures yield a class, a method and a package; for any other signature
		// all three stay null and the call goes ahead unchecked.
		if (jp.getStaticPart().getSignature() instanceof MethodSignature) {
			MethodSignature signature = (MethodSignature) jp.getStaticPart().getSignature();
			// Annotations are read from the type that declares the method, and from its package.
			targetClass = signature.getDeclaringType();
			targetMethod = signature.getMethod();
			targetPackage = targetClass.getPackage();
		}

		if (targetClass != null || targetMethod != null || targetPackage != null) {
			@SuppressWarnings("unchecked")
			Set<String> currentUserRoles = (Set<String>) beanFactory.getBean("currentUserRoles");

			//Start as permitted to let rest of the method determine access
			boolean permitted = true;

			//Check permission on package
			permitted = checkPermission(targetPackage, permitted, currentUserRoles);
			//Check permission on class
			permitted = checkPermission(targetClass, permitted, currentUserRoles);
			//Check permission on method
			permitted = checkPermission(targetMethod, permitted, currentUserRoles);

			//Throw exception if not permitted
			if (!permitted) {
				throw new SecurityException();
			}
		}
	}

	/**
	 * Returns the incoming verdict when the element is null or has none of the three annotations.
	 * Otherwise a matching role grants, DenyAll without PermitAll refuses, PermitAll grants, and
	 * RolesAllowed with no matching role refuses. Example: a DenyAll class gives false, then a
	 * RolesAllowed("admin") method gives true, so an admin is permitted.
	 */
	private boolean checkPermission(AnnotatedElement targetElement, boolean permitted, Set<String> currentUserRoles) {
		//Security annotations found on the target element
		DenyAll denyAll = null;
		PermitAll permitAll = null;
		RolesAllowed rolesAllowed = null;

		if (targetElement != null) {
			denyAll = targetElement.getAnnotation(DenyAll.class);
			permitAll = targetElement.getAnnotation(PermitAll.class);
			rolesAllowed = targetElement.getAnnotation(RolesAllowed.class);

			if (denyAll == null && permitAll == null && rolesAllowed == null) {
				return permitted;
			}

			//RolesAllowed
			if (rolesAllowed != null) {
				for (String role : rolesAllowed.value()) {
					if (currentUserRoles.contains(role)) {
						return true;
					}
				}
			}

			//DenyAll
			if (denyAll != null && permitAll == null) {
				return false;
			}

			//PermitAll
			if (permitAll != null) {
				return true;
			}

			return false;
		}

		return permitted;

	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
}
