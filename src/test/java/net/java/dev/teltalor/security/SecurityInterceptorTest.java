/*
 * Each test builds a fresh context from `Example` plus `Mixed`. It then sets the current roles
 * through `as` and calls a guarded method on the proxied bean. The test expects either the value
 * or a `SecurityException`. The roles set is a singleton within one context, so every call to `as`
 * resets it.
 */
package net.java.dev.teltalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;

import net.java.dev.teltalor.example.Example;
import net.java.dev.teltalor.example.Payroll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SecurityInterceptorTest {
	private AnnotationConfigApplicationContext context;

	//Annotations meeting on one method; registered by the test, not found by the scan
	public static class Mixed {
		@DenyAll
		@PermitAll
		public String open() {
			return "open";
		}

		@DenyAll
		@RolesAllowed("auditor")
		public String audit() {
			return "audited";
		}
	}

	/**
	 * Registers both classes before `refresh`; registering after it would leave `Mixed` out of the
	 * context.
	 */
	@Before
	public void start() {
		context = new AnnotationConfigApplicationContext();
		context.register(Example.class);
		context.registerBean(Mixed.class);
		context.refresh();
	}

	@After
	public void stop() {
		context.close();
	}

	//Sets the current user's roles and returns the bean of the given type
	@SuppressWarnings("unchecked")
	private <T> T as(Class<T> type, String... roles) {
		Set<String> currentUserRoles = (Set<String>) context.getBean("currentUserRoles");
		// Clearing is needed because one test calls `as` more than once, for example `("clerk")`
		// then `()`. Without it, the second call would still carry clerk.
		currentUserRoles.clear();
		currentUserRoles.addAll(Arrays.asList(roles));
		// Returns the same bean each time; only the shared roles change between calls.
		return context.getBean(type);
	}

	@Test
	public void permitAllLetsInUserWithNoRole() {
		assertEquals("12.50 an hour", as(Payroll.class).rates());
	}

	@Test(expected = SecurityException.class)
	public void denyAllRefusesEveryRole() {
		as(Payroll.class, "clerk", "manager").purge();
	}

	@Test
	public void classRolesGuardUnannotatedMethod() {
		assertEquals("March paid", as(Payroll.class, "clerk").payslip());
		try {
			// Without roles, the class-level clerk requirement refuses the call.
			as(Payroll.class).payslip();
			fail();
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void methodRolesOverrideClassRoles() {
		assertEquals("raised 5%", as(Payroll.class, "manager").raise());
		try {
			// Clerk fails here, because the method's manager role replaces the class's clerk role.
			as(Payroll.class, "clerk").raise();
			fail();
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void permitAllAndMatchingRoleOutweighDenyAllOnOneMethod() {
		// `DenyAll` together with `PermitAll` still admits a user with no roles.
		assertEquals("open", as(Mixed.class).open());
		assertEquals("audited", as(Mixed.class, "auditor").audit());
		try {
			// Clerk is not auditor, so `DenyAll` decides and the call is refused.
			as(Mixed.class, "clerk").audit();
			fail();
		} catch (SecurityException expected) {
		}
	}
}
