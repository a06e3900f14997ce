package com.syrevan.epub;

import java.io.IOException;

/**
* Accepts incoming connections and hands each one to a ConnectionHandler.
*/
class AcceptLoop implements Runnable{
EpubHttpServer server;
AcceptLoop(EpubHttpServer server){
this.server = server;
}
@Override
public void run(){
try{
  while( true )
    new ConnectionHandler( server, server.serverSocket.accept());
}
catch(IOException e){}
}
}
