/*
 * Shows a pop-up that searches every page of the open PDF for a word and lists each hit with its
 * page number and a short snippet around it. When the pop-up appears, popoverViewDidShow puts the
 * last query in the search box, hooks submission to a page-by-page scan that refills the shared
 * results vector, and binds the list to an ItemAdapter whose rows are built here. A row's button
 * passes its list position and page to gotoOccurrence, which replays the reader's own search up to
 * that hit and then closes the pop-up.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import java.util.Vector;

/**
 * @class   BookSearchPopover
 * @brief   Janela da busca por palavra no conteúdo do livro
 *
 */

public class BookSearchPopover extends PopoverView implements PopoverView.PopoverViewDelegate {

    /**
     * Each instance's inflater, from its own activity.
     */
    private LayoutInflater inflater = null;

    private Activity mContext;

    // Objeto que controla o conteúdo deste pop-up
    private PDFLayoutView mPDFReader;

    // Critério e lista de resultados da pesquisa por palavra
    private String mCriterioBusca[];
    /**
     * Each entry is {0-based page index as Integer, snippet String}, read back by position when
     * rows are drawn.
     */
    private Vector<Object[]> mResults;

    // Lista que mostra os resultados encontrados
    private ListView mLista;


    // Construtor do pop-up
    public BookSearchPopover(Activity context, PDFLayoutView objPDFReader, int layoutId, String criterioBusca[], Vector<Object[]> results){
        super(context, layoutId);
        // The caller's array itself is kept, so setting element 0 on submit also changes the
        // caller's stored query.
        mCriterioBusca = criterioBusca;
        // The result list is shared with the caller, who sees the results added here.
        mResults = results;
        mContext = context;
        mPDFReader = objPDFReader;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setDelegate(this);
    }

    public void popoverViewWillShow(PopoverView view) {
    }

    // Após exibir o pop-up
    public void popoverViewDidShow(PopoverView view) {
        ((SearchView)view.findViewById(R.id.procura)).setQuery(mCriterioBusca[0], false);
        ((SearchView)view.findViewById(R.id.procura)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                mCriterioBusca[0]=query;
                // Old hits are cleared and the list is refreshed first, so a search with no hits
                // leaves an empty list.
                mResults.clear();
                ((BaseAdapter)mLista.getAdapter()).notifyDataSetChanged();

                // Pages are scanned in order and hits are appended in order within each page;
                // gotoOccurrence relies on this ordering of list positions.
                for (int j=0;j<mPDFReader.PDFGetDoc().GetPageCount();j++) {
                	
                	final Page objPage = mPDFReader.PDFGetDoc().GetPage(j);
                	objPage.ObjsStart();
                	Page.Finder objFinder = objPage.FindOpen(mCriterioBusca[0], false, false);

                	int uTot = objFinder.GetCount();

                	int uHalo = 20;

                	if (uTot > 0) {

                		int u1;

                		int u2;

                		int numC = objPage.ObjsGetCharCount();

                		for (int i=0;i<uTot;i++) {

                			int uIni = objFinder.GetFirstChar(i);

                			// Trecho de até uHalo caracteres antes e depois da ocorrência
                			if ( uIni >= uHalo) {u1=uHalo;} else { u1=uIni;}

                			// With uHalo 20, a 4-character word at 90 on a 100-character page
                			// gives u1 20 and u2 6, reading 70 to 100; one at 5 gives u1 5 and u2
                			// 20, reading 0 to 29.
                			if (uIni + mCriterioBusca[0].length() + uHalo > numC) {
                				u2=numC - (uIni + mCriterioBusca[0].length());
                			} else {u2=uHalo;}

                			String trecho = objPage.ObjsGetString(uIni-u1,uIni+mCriterioBusca[0].length()+u2);

                			trecho = trecho.replace("\n", " ");

                			Object[] res={j,trecho};

                			mResults.add(res);

                			((BaseAdapter)mLista.getAdapter()).notifyDataSetChanged();
                		}
                	}

                	// Finder and page are closed for every page, with or without hits.
                	objFinder.Close();
                	objPage.Close();


                }


                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        mLista = view.findViewById(R.id.lista);

        mLista.setAdapter(new ItemAdapter(mContext, mResults, new ItemAdapter.ItemAdapterListener() {
            @Override
            public View onGetView(final int position, View convertView, ViewGroup parent) {
                // A new row is inflated only when the list offers no recycled view.
                final View v = convertView == null ? inflater.inflate(R.layout.book_search_results, null) : convertView;

                // Define o texto
                Object[] item = mResults.get(position);
                TextView textoItemBusca = v.findViewById(R.id.textoItemBusca);

                String trechoItemBusca = (String) item[1];
                TextView paginaItemBusca = v.findViewById(R.id.paginaItemBusca);
                final Integer npaginaItemBusca=(Integer) item[0];
                ImageButton ir = v.findViewById(R.id.imagemItemBusca);

                textoItemBusca.setText(trechoItemBusca);
                // Stored page indexes start at 0, so one is added for display.
                paginaItemBusca.setText(npaginaItemBusca+1 + "");
                ir.setBackgroundResource(R.drawable.ir);

                ir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        gotoOccurrence(position,npaginaItemBusca);

                    }
                });

                return v;
            }
        }));

    }

    public void popoverViewWillDismiss(PopoverView view) {

    }

    public void popoverViewDidDismiss(PopoverView view) {

    }

    // Vai para a ocorrência selecionada
    private void gotoOccurrence(final int position, final int npaginaItemBusca) {

        // A busca é refeita desde o início e avança até a ocorrência da posição escolhida
        mPDFReader.PDFGotoPage(0);
        // One second after jumping to page 0, the reader's search restarts and PDFFind(1) runs
        // position+1 times, three for position 2, before the pop-up closes and the reader moves to
        // the hit's page.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mPDFReader.PDFFindStart(mCriterioBusca[0],false,false);
                for (int i=0;i<=position;i++){
                    mPDFReader.PDFFind(1);
                }
                dissmissPopover(true);
                mPDFReader.PDFGotoPage(npaginaItemBusca);
            }
        }, 1000);
    }

}
