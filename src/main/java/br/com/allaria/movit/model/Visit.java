/*
 * Represents one visit record as a Serializable bean: an id, a status and an lgwId as ints, and
 * ten text fields for title, address, client, notes and timestamps. It can be built empty and
 * filled with setters, or built in one call with every field. equals and hashCode both cover all
 * thirteen fields, so two objects match only when every value, timestamps included, is the same.
 */
package br.com.allaria.movit.model;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("unused")
public class Visit implements Serializable {

	private int id;
	private String title;
	private String address;
	private int status;
	private int lgwId;
	/**
	 * Dates and times are kept as strings, so equality compares their text; the same moment
	 * written in two formats does not match.
	 */
	private String visitDateTime;
	private String clientName;
	private String preVisitInformation;
	private String postVisitInformation;
	private String visitStartDateTime;
	private String visitEndDateTime;
	private String createdAt;
	/**
	 * Only the full constructor assigns updatedAt; it has no setter.
	 */
	private String updatedAt;

	/**
	 * Leaves ints at 0 and strings null; with this constructor, updatedAt can only stay null.
	 */
	public Visit() {
	}

	/**
	 * Arguments follow field order; with many String parameters in a row, a swapped pair still
	 * compiles and lands in the wrong field.
	 */
	public Visit(int id, String title, String address, int status, int lgwId, String visitDateTime, String clientName, String preVisitInformation, String postVisitInformation, String visitStartDateTime, String visitEndDateTime, String createdAt, String updatedAt) {
		this.id = id;
		this.title = title;
		this.address = address;
		this.status = status;
		this.lgwId = lgwId;
		this.visitDateTime = visitDateTime;
		this.clientName = clientName;
		this.preVisitInformation = preVisitInformation;
		this.postVisitInformation = postVisitInformation;
		this.visitStartDateTime = visitStartDateTime;
		this.visitEndDateTime = visitEndDateTime;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLgwId() {
		return lgwId;
	}

	public void setLgwId(int lgwId) {
		this.lgwId = lgwId;
	}

	public String getVisitDateTime() {
		return visitDateTime;
	}

	public void setVisitDateTime(String visitDateTime) {
		this.visitDateTime = visitDateTime;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getPreVisitInformation() {
		return preVisitInformation;
	}

	public void setPreVisitInformation(String preVisitInformation) {
		this.preVisitInformation = preVisitInformation;
	}

	public String getPostVisitInformation() {
		return postVisitInformation;
	}

	public void setPostVisitInformation(String postVisitInformation) {
		this.postVisitInformation = postVisitInformation;
	}

	public String getVisitStartDateTime() {
		return visitStartDateTime;
	}

	public void setVisitStartDateTime(String visitStartDateTime) {
		this.visitStartDateTime = visitStartDateTime;
	}

	public String getVisitEndDateTime() {
		return visitEndDateTime;
	}

	public void setVisitEndDateTime(String visitEndDateTime) {
		this.visitEndDateTime = visitEndDateTime;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain Visit, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		Visit visit = (Visit) o;
		// Two records with the same id but, for example, a different postVisitInformation or
		// updatedAt are not equal.
		return id == visit.id && status == visit.status && lgwId == visit.lgwId && Objects.equals(title, visit.title) && Objects.equals(address, visit.address) && Objects.equals(visitDateTime, visit.visitDateTime) && Objects.equals(clientName, visit.clientName) && Objects.equals(preVisitInformation, visit.preVisitInformation) && Objects.equals(postVisitInformation, visit.postVisitInformation) && Objects.equals(visitStartDateTime, visit.visitStartDateTime) && Objects.equals(visitEndDateTime, visit.visitEndDateTime) && Objects.equals(createdAt, visit.createdAt) && Objects.equals(updatedAt, visit.updatedAt);
	}

	@Override
	public int hashCode() {
		// Uses the same thirteen fields as equals, so equal objects hash alike. Changing any field
		// through a setter while the object sits in a hash set or serves as a map key changes its
		// hash, and the collection can no longer find it.
		return Objects.hash(id, title, address, status, lgwId, visitDateTime, clientName, preVisitInformation, postVisitInformation, visitStartDateTime, visitEndDateTime, createdAt, updatedAt);
	}
}
