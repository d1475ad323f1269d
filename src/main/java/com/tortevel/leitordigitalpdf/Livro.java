/*
 * Plain holder whose six public fields are set from the constructor arguments as given, so the
 * bitmap and date are the same objects the caller passed in.
 */
package com.tortevel.leitordigitalpdf;

import android.graphics.Bitmap;

import java.util.Date;

public class Livro {
	
	public String id;
	public String titulo;
	public Bitmap capa;
	public String certificado;
	public String arquivo;
	public Date expiracao;
	
	public Livro(String id, String titulo, Bitmap capa, String certificado, String arquivo, Date expiracao) {
		this.id = id;
		this.titulo = titulo;
		this.capa = capa;
		this.certificado = certificado;
		this.arquivo = arquivo;
		this.expiracao = expiracao;
	}
}
