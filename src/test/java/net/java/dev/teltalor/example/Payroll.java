/*
 * Covers the role cases: open to all, class roles, method roles and refused to all.
 */
package net.java.dev.teltalor.example;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;

import org.springframework.stereotype.Component;

//Example bean guarded by the security annotations
@Component
@RolesAllowed("clerk")
public class Payroll {
	@PermitAll
	public String rates() {
		return "12.50 an hour";
	}

	/**
	 * Carries no annotation of its own, so the class-level clerk role guards it.
	 */
	public String payslip() {
		return "March paid";
	}

	@RolesAllowed("manager")
	public String raise() {
		return "raised 5%";
	}

	@DenyAll
	public String purge() {
		return "purged";
	}
}
