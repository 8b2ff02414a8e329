package app.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ResponseCallback;
import app.models.GalleryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ImageZoomPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Classe que mantém uma lista de items que representam imagens das projeções
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {
    /**
     * Shows projection images with selection, save, delete and zoom actions. Selection and removal
     * are reported through local broadcasts with action "pt.tous.tousfuncionarios.Projecoes"; the
     * list is not changed here.
     */
    private Context context;
    private ArrayList<GalleryItem> items;

    /**
     * Construtor do adaptador
     * @param items Lista de items que constituem o adaptador
     * @param context Contexto da classe que fez a chamada
     */
    public GalleryAdapter(ArrayList<GalleryItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Método que guarda na memória do dispositivo uma imagem no formato bitmap, previamente
     * carregada da API
     * @param imagem Imagem no formato bitmap
     * @param idImagem ID da imagem
     */
    private void saveBitmap(Bitmap imagem, int idImagem) {
        // The file name comes only from the image ID, so saving the same image again overwrites
        // the earlier file.
        String nomeImagem = idImagem + ".jpg";

        // Images go to a StaffApp folder under the public Pictures directory, which is created on
        // the first save.
        File pasta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/StaffApp");
        boolean sucessoFicheiro = true;
        if (!pasta.exists()) {
            sucessoFicheiro = pasta.mkdirs();
        }
        // If the folder cannot be created, nothing is written and no toast is shown.
        if (sucessoFicheiro) {
            File ficheiroImagem = new File(pasta, nomeImagem);

            try {
                OutputStream outputStream = new FileOutputStream(ficheiroImagem);
                // The image is written as JPEG at quality 100, whatever the source format.
                imagem.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved: the user is told so and the file is not scanned
                Toast.makeText(context, R.string.erro, Toast.LENGTH_LONG).show();
                return;
            }

            scanMediaFile(ficheiroImagem);

            Toast.makeText(context, "Imagem guardada com sucesso", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Método que adiciona a media ao gallery do dispositivo para que a pasta com a(s) imagen(s)
     * aparecem na lista da app
     * @param photo Media a ser adicionada
     */
    private void scanMediaFile(File photo) {
        // Asks the media scanner to index the new file so it appears in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Conta o número de items existentes no adaptador
     * @return Número de items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Dá bind aos elementos do item ao ViewHolder que o contém, para no final ser exibido
     * graficamente
     * @param holder ViewHolder que contém o item que será mostrado
     * @param position Posição do item na lista
     */
    @Override
    public void onBindViewHolder(GalleryHolder holder, final int position) {
        //Buscar um item a partir da posição
        final GalleryItem currentItem = items.get(position);
        //Preencher os campos do ViewHolder, com os dados de um item específico
        try {
            // The literal "Data" marks an item without a real date that could be parsed as a
            // timestamp, so the image is loaded without a cache signature.
            if (currentItem.getDate().equals("Data")) {
                Glide.with(context).load(currentItem.getImageUrl()).into(holder.image);
            } else {
                // The parsed date acts as the cache signature. When the server reports a new date
                // for the same URL, Glide reloads the image instead of reusing its cached copy.
                Glide.with(context).load(currentItem.getImageUrl())
                        .apply(new RequestOptions().signature(
                                new MediaStoreSignature(
                                        "image/png",
                                        AppHelper.getInstance().parseTimestamp(currentItem.getDate()),
                                        0)))
                        .into(holder.image);
            }
        } catch (Exception e) {
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }
        // The name and profile picture are only set for items with a non-empty name.
        if (currentItem.getName() != null && currentItem.getName().length() > 0) {
            holder.nameText.setText(currentItem.getName());
            try {
                Glide.with(context).load(currentItem.getProfileImageUrl())
                        .apply(new RequestOptions().signature(
                                new MediaStoreSignature(
                                        "image/png",
                                        AppHelper.getInstance().parseTimestamp(currentItem.getProfileDate()),
                                        0)))
                        .into(holder.profileImage);
            } catch (Exception e) {
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }
        } else {
            holder.nameText.setText("");
            Glide.with(context).clear(holder.profileImage);
        }

        // The gallery button's visibility mirrors the item's selected flag and is set on every
        // bind because holders are reused.
        if (currentItem.isSelected()) {
            holder.galleryButton.setVisibility(View.VISIBLE);
        } else {
            holder.galleryButton.setVisibility(View.GONE);
        }

        // Type 1 items are not meant to be selected by tapping the image; their selection changes
        // through the gallery button.
        if (currentItem.getType() == 1) {
            holder.image.setClickable(false);
            holder.image.setEnabled(false);
        } else {
            holder.image.setClickable(true);
            holder.image.setEnabled(true);
        }

        // Tapping the image toggles selection. The broadcast carries the type, the position
        // captured when this item was bound, the new state, and Remover set to false to tell it
        // apart from a deletion.
        holder.image.setOnClickListener(v -> {
            final boolean selecionado = currentItem.isSelected();

            if (selecionado) {
                holder.galleryButton.setVisibility(View.GONE);
                currentItem.setSelected(false);

                Intent intent = new Intent();
                intent.setAction("pt.tous.tousfuncionarios.Projecoes");
                intent.putExtra("Tipo", currentItem.getType());
                intent.putExtra("Posicao", holder.getAdapterPosition());
                intent.putExtra("Selecionada", false);
                intent.putExtra("Remover", false);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                holder.galleryButton.setVisibility(View.VISIBLE);
                currentItem.setSelected(true);

                Intent intent = new Intent();
                intent.setAction("pt.tous.tousfuncionarios.Projecoes");
                intent.putExtra("Tipo", currentItem.getType());
                intent.putExtra("Posicao", holder.getAdapterPosition());
                intent.putExtra("Selecionada", true);
                intent.putExtra("Remover", false);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // This is the same toggle as the image tap, and it is available for every type.
        holder.galleryButton.setOnClickListener(v -> {
            boolean selecionado = currentItem.isSelected();
            if (selecionado) {
                holder.galleryButton.setVisibility(View.GONE);
                currentItem.setSelected(false);

                Intent intent = new Intent();
                intent.setAction("pt.tous.tousfuncionarios.Projecoes");
                intent.putExtra("Tipo", currentItem.getType());
                intent.putExtra("Posicao", holder.getAdapterPosition());
                intent.putExtra("Selecionada", false);
                intent.putExtra("Remover", false);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                holder.galleryButton.setVisibility(View.VISIBLE);
                currentItem.setSelected(true);

                Intent intent = new Intent();
                intent.setAction("pt.tous.tousfuncionarios.Projecoes");
                intent.putExtra("Tipo", currentItem.getType());
                intent.putExtra("Posicao", holder.getAdapterPosition());
                intent.putExtra("Selecionada", true);
                intent.putExtra("Remover", false);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Cria um ViewHolder que conterá o item posteriormente
     * @param parent ViewGroup que contem o ViewHolder
     * @param viewType Tipo de view, para o caso de existir views diferentes no mesmo ViewGroup
     * @return ViewHolder criado
     */
    @Override
    public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflar o layout deste item
        View view = LayoutInflater.from(context).inflate(R.layout.single_galeria, parent, false);
        return new GalleryHolder(view);
    }

    /**
     * Classe que contem todos os elementos de views existentes num item
     */
    class GalleryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image, profileImage;
        private TextView nameText;
        /**
         * The image and galleryButton get their listeners in onBindViewHolder; only the transfer,
         * delete and zoom buttons are routed to onClick.
         */
        private ImageButton galleryButton, deleteButton, transferButton, zoomButton;

        /**
         * Construtor
         * @param itemView View do item
         */
        GalleryHolder(View itemView) {
            super(itemView);

            // Referência dos elementos visuais
            this.image = itemView.findViewById(R.id.ivImagem);
            this.profileImage = itemView.findViewById(R.id.ivFotoPerfil);
            this.nameText = itemView.findViewById(R.id.tvNome);
            this.galleryButton = itemView.findViewById(R.id.imgGaleria);
            this.deleteButton = itemView.findViewById(R.id.imgApagar);
            this.transferButton = itemView.findViewById(R.id.imgTransferir);
            this.zoomButton = itemView.findViewById(R.id.ibZoom);

            transferButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            zoomButton.setOnClickListener(this);
        }

        /**
         * Runs after the server call for a deletion. Type and position come from the Bundle built
         * when the user confirmed, not from the response. The broadcast sets Remover to true and
         * carries no Selecionada extra.
         */
        private ResponseCallback removeCallback = (response, identifier) -> {
            Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.Projecoes");
            intent.putExtra("Tipo", identifier.getInt("Tipo"));
            intent.putExtra("Posicao", identifier.getInt("Posicao"));
            intent.putExtra("Remover", true);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        };

        /**
         * Método invocado sempre que houver um click válido na view onde está a ser usado este
         * ViewHolder
         * @param v A view que foi carregada
         */
        @Override
        public void onClick(View v) {
            // A holder being removed or rebound has no position (-1): the tap is ignored
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            GalleryItem currentItem = items.get(getAdapterPosition());

            switch (v.getId()) {
                case R.id.imgTransferir:
                    // The image is saved only when write access is already granted, so after
                    // granting it the user has to tap again. The context must be an Activity for
                    // the permission request.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Request code 110 identifies this request in the Activity's
                            // permission result.
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    110);
                        } else {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    110);

                            // The toast is shown only when no rationale is due, although the
                            // permission is requested in both branches.
                            Toast.makeText(context,
                                    R.string.naoTemPermissaoFuncao,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            // The image is loaded as a Bitmap so saveBitmap can re-encode and
                            // write it once Glide delivers it.
                            RequestBuilder<Bitmap> loadImage = Glide.with(context).asBitmap();
                            loadImage.load(currentItem.getImageUrl());
                            loadImage.into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    saveBitmap(resource, currentItem.getId());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
                        }
                    }
                    break;
                case R.id.imgApagar:
                    // Construção da janela que avisa o utilizador que a ação é irreversível
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.aviso);
                    builder.setMessage(R.string.mensagemEliminar);

                    // O utilizador clica em sim para eliminar a ação. É chamado o método de
                    // conexão ao servidor
                    builder.setPositiveButton(R.string.sim, (dialog, which) -> {
                        SharedPreferences dados = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
                        RequestPackage p = new RequestPackage();
                        // Type 1 items go to RemoverProjecaoParceiro; every other type goes to
                        // ProibirImagensProjecoes.
                        if (currentItem.getType() == 1) {
                            p.setUrl("https://staff.example/WebServiceFuncionario.asmx/RemoverProjecaoParceiro");
                        } else {
                            p.setUrl("https://staff.example/WebServiceFuncionario.asmx/ProibirImagensProjecoes");
                        }
                        // Missing stored credentials are sent as ID 0 and token "=".
                        p.addParam("Id_Funcionario", String.valueOf(dados.getInt("Id_Funcionario", 0)));
                        p.addParam("Token", dados.getString("Token", "="));
                        p.addParam("Id_Projecao", String.valueOf(currentItem.getId()));

                        // Type and position travel with the request so removeCallback can report
                        // which item was removed.
                        Bundle identifier = new Bundle();
                        identifier.putInt("Tipo", currentItem.getType());
                        identifier.putInt("Posicao", getAdapterPosition());

                        ConnectionTokenManager.getInstance().start(context, p, removeCallback, identifier, itemView, false);
                    });

                    // Em caso de desistência, o separador da janela é fechado
                    builder.setNegativeButton(R.string.nao, (dialog, which) -> dialog.dismiss());
                    // Exibe o separador
                    builder.create().show();
                    break;
                case R.id.ibZoom:
                    // Zoom na imagem
                    ImageZoomPopup zoomPopup = new ImageZoomPopup();
                    zoomPopup.show(itemView,
                            context,
                            null,
                            currentItem.getImageUrl(),
                            currentItem.getDate(),
                            true);
                    break;
                default:
                    break;
            }
        }
    }
}
