/*
 * Serves a hit counter as a PNG image. Request parameters choose the background and text colors,
 * font, size, counter file and session key, and each falls back to a default when it is absent or
 * empty. The count is cached per session, and a session idle for over thirty minutes is replaced.
 * A session with no cached count reads the file in the application root, increments it and keeps
 * the new value. The number is zero-padded to seven digits and drawn centered on a fixed 112 by 21
 * image.
 */
package garsavik.servlet;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Counter extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, 				IOException {
		// GET and POST share one path, so both return the same image.
		doPost(req,resp);
	}	
	
	protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, 				IOException {
		String count_name=null;
		String session_name=null;
		/*
		 * application param setting
		 */
		
		String rbgr =req.getParameter("bgr");
		String rbgg =req.getParameter("bgg");
		String rbgb =req.getParameter("bgb");
		String rsize =req.getParameter("size");
		String rfr =req.getParameter("fr");
		String rfg =req.getParameter("fg");
		String rfb =req.getParameter("fb");
		String rf =req.getParameter("f");
		String cname=req.getParameter("cname");
		String sname=req.getParameter("sname");
		
		int bgr;
		// Non-numeric text makes parseInt throw NumberFormatException, so no default applies in
		// that case.
		if(rbgr!=null && !(rbgr.equals(""))){
			bgr=Integer.parseInt(rbgr);
		}else{
			bgr=121;
		}		
		int bgg;
		if(rbgg!=null && !(rbgg.equals(""))){
			bgg=Integer.parseInt(rbgg);
		}else{
			bgg=82;
		}
		int bgb;
		if(rbgb!=null && !(rbgb.equals(""))){
			bgb=Integer.parseInt(rbgb);
		}else{
			bgb=205;
		}
		int size;
		if(rsize!=null && !(rsize.equals(""))){
			size=Integer.parseInt(rsize);
		}else{
			size=24;
		}
		int fr;
		if(rfr!=null && !(rfr.equals(""))){
			fr=Integer.parseInt(rfr);
		}else{
			fr=255;
		}
		int fg;
		if(rfg!=null && !(rfg.equals(""))){
			fg=Integer.parseInt(rfg);
		}else{
			fg=255;
		}
		int fb;
		if(rfb!=null && !(rfb.equals(""))){
			fb=Integer.parseInt(rfb);
		}else{
			fb=255;
		}
		String f;
		if(rf!=null &&!(rf.equals(""))){
			f=rf;
		}else{
			f="Courier";
		}
		if(cname!=null&&!cname.equals("")){
			count_name=new String(cname);
		}else{
			count_name=new String("count.txt");
		}
		if(sname!=null&&!sname.equals("")){
			session_name=new String(sname);
		}else{
			session_name=new String("count");
		}
		resp.setContentType("image/png");
		/*
		 *セッションが新規か否かの判定と記録の回復又は作成
		 */
		HttpSession s = req.getSession(true);
		String url=getServletContext().getRealPath("/");
		System.out.println(url);
		
		if(!s.isNew()){
			// 1.8E06 ms is thirty minutes. A session last used before that cutoff is dropped, and
			// the new session counts as a fresh visit.
			Date halfAgo = new Date((long)(System.currentTimeMillis()-1.8E06));
			Date create=new Date(s.getLastAccessedTime());
			if(create.before(halfAgo)){
				s.invalidate();
				s=req.getSession(true);
			}
		}
		// Only a session without a cached value touches the file, so reloads within one session
		// show the same number without incrementing it.
		Integer count = (Integer)s.getAttribute("tracker."+session_name);
		if(count==null)
			count = new Integer(got_count(url,count_name));
		s.setAttribute("tracker."+session_name,count);
		// The count is padded for drawing. For 42, "000000042" has length 9, and substring(2,9)
		// gives "0000042". Values longer than seven digits keep only their last seven.
		String str = s.getAttribute("tracker."+session_name).toString();

		//出力処理
		BufferedImage outimg = out_image(url,
				new String("0000000"+str).substring(
						("0000000"+str).length()-7,("0000000"+str).length()
				),bgr,bgg,bgb,size,f,fr,fg,fb);
		ServletOutputStream sos = resp.getOutputStream();
		ImageIO.write(outimg,"PNG",sos);
		sos.close();
		resp.flushBuffer();
	}

	/**
	 * synchronized on the servlet instance, so calls on it cannot interleave their read and write
	 * of the file. It returns the stored number plus one and writes that back. An exception before
	 * the increment is printed and yields 0.
	 */
	private synchronized int got_count(String url,String count_name){
		File f = new File(url,count_name);
		String str = "0";
		try{
			// When url is null, the base becomes the working directory.
			File base = (url == null) ? new File("") : new File(url);
			if(!isInside(base, f)){
				throw new IOException("count file not directly in application folder: " + count_name);
			}
			// A missing file is created holding "0", so the first visit counts 1.
			if(!f.exists()){
				f.createNewFile();
				FileWriter fo = new FileWriter(f);
				fo.write("0");
				fo.close();					
			}
			FileReader fi =new FileReader(f);
	
			StringBuffer sb = new StringBuffer("");
			int ch=0;
			while((ch=fi.read())!=-1)
				sb.append((char)ch);
			
			fi.close();
			str=String.valueOf(Integer.parseInt(sb.toString())+1);
			FileWriter fo = new FileWriter(f);
			fo.write(str);
			fo.close();
			f=null;
		}catch(Exception e){
			System.out.println(e.toString());
		}
		return Integer.parseInt(str);
	}

	/**
	 * Canonical paths resolve ".." and links. With base /app, /app/count.txt passes, but
	 * /app/logs/c.txt fails because another separator follows the prefix.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix) && path.indexOf(File.separator, prefix.length()) < 0;
	}
	
	private BufferedImage out_image(
			String url,String count,
			int bgr,int bgg,int bgb,
			int size,String f,
			int fr,int fg,int fb){
		/* *フォント設定 */
		Font font = new Font(f,Font.BOLD,size);
		Color bg = new Color(bgr,bgg,bgb);
		Color fontcolor=new Color(fr,fg,fb);
		/*
		 * アウトオブジェクトの設定
		 */
		int width=112;
		int height=21;
		int y=0;
		BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(bg);
		g.fillRect(0,0,width,height);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics(font);
		g.setColor(fontcolor);
		// Because y is 0, the baseline sits at half the font's line height. Glyphs taller than the
		// 21-pixel image are clipped.
		g.drawString(count,(width-fm.stringWidth(count))/2,(y+fm.getHeight())/2);
	    return image;
	}
}
