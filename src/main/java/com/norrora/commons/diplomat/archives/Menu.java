/*
 * Menu item tree that Jackson turns into JSON and back. Each item has a label, an optional url and
 * icon code, and optional child items, so a list of top-level items forms a nested menu. Instance
 * toJson writes one item with its children, the static toJson writes a whole list, and fromJson
 * reads one item back. Each call creates a new ObjectMapper.
 */
package com.norrora.commons.diplomat.archives;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Esse objeto representa um item do menú
 * Exemplo:
 * BD
 * Flyway - /DBFlywayMigration
 * Backup - /Backup
 * 
 * CLIENTE
 * Cartão - /ClienteCartao/pesquisar
 * Dados - /ClientePessoa/pesquisar
 * 
 * CONTRATO
 * Validar - /validar
 * Aprovar - /aprovar
 * Recusar - /recusar
 * Consultar Ccb - /consultar-ccb
 * 
 * OPERACIONAL
 * Usuários - /Usuario/pesquisar
 * Funções - /Funcao/pesquisar
 * Métodos - /Metodo/pesquisar
 * 
 * FINANCEIRO
 * Fatura - /Fatura/pesquisar
 * Convênio - /Convenio/visualizar
 *
 */
@Deprecated
public class Menu {

	/**
	 * Icon codes for iconCode; they are public and non-final, so any code can reassign them.
	 */
	public static String USER_ICON = "fa-user";
	public static String LOCK_ICON = "fa-lock";
	public static String COG_ICON = "fa-cogs";
	public static String CONTACT_ICON = "fa-inbox";
	public static String TASK_ICON = "fa-tasks";

	/**
	 * Each instance gets a fresh random id: a UUID with its dashes removed, 32 hex characters.
	 */
	private String id = UUID.randomUUID().toString().replaceAll("-", "");
	private String url;
	private String label;
	private String iconCode;
	/**
	 * Child items; null until set, and then written to JSON as null.
	 */
	private List<Menu> menuItens;

	/**
	 * The no-argument constructor lets Jackson create instances in fromJson.
	 */
	public Menu() {
	}

	public Menu(String label) {
		this.label = label;
	}

	public Menu(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public Menu(String label, String url, String iconCode) {
		this.label = label;
		this.url = url;
		this.iconCode = iconCode;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}

	public String getIconCode() {
		return iconCode;
	}

	public List<Menu> getMenuItens() {
		return menuItens;
	}

	public void setMenuItens(List<Menu> menuItens) {
		this.menuItens = menuItens;
	}

	/**
	 * Jackson writes the properties exposed by the getters: id, url, label, iconCode and
	 * menuItens, nested recursively.
	 */
	public String toJson() throws JsonGenerationException, JsonMappingException, IOException {
		return new ObjectMapper().writeValueAsString(this);
	}

	public static String toJson(List<Menu> menuList) throws JsonProcessingException {
		return new ObjectMapper().writeValueAsString(menuList);
	}

	/**
	 * Jackson's defaults apply here, so a property it cannot map makes the read throw.
	 */
	public static Menu fromJson(String value) throws JsonParseException, JsonMappingException, IOException {
		return new ObjectMapper().readValue(value, Menu.class);
	}

}
